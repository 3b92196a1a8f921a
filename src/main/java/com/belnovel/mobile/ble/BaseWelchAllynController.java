package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble.RxBleDevice;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The parts of the Welch Allyn protocol that pairing and reading share: the password the device
 * hands out when it pairs (kept in the peripheral's session data under the device's address), the
 * verification answer to the device's random number, and its clock, counted in seconds from 2010.
 */
abstract class BaseWelchAllynController extends BLEReadingController
{
    /** Host command that sets the device clock, followed by the seconds since 2010 (uint32, little endian). */
    private static final byte SET_TIME_COMMAND = 0x23;
    private static final byte VERIFICATION_COMMAND = 0x20;

    static byte[] mPassword;
    static final byte[] mRandomNumber = new byte[4];

    static byte[] getPasswordFromSessionData(BluetoothPeripheral peripheral, RxBleDevice device)
    {
        return getPasswordFromSessionData(peripheral, device.getBluetoothDevice());
    }

    static byte[] getPasswordFromSessionData(BluetoothPeripheral peripheral, BluetoothDevice device)
    {
        ConcurrentHashMap<String, Object> credentials = peripheral.getSessionData(device.getAddress());
        return credentials == null ? null : (byte[]) credentials.get("password");
    }

    static byte[] getVerificationData()
    {
        final byte[] verification = new byte[5];
        verification[0] = VERIFICATION_COMMAND;
        for (int i = 0; i < 4; i++)
        {
            verification[i + 1] = (byte) (mRandomNumber[i] ^ mPassword[i]);
        }
        return verification;
    }

    static byte[] getTimeOffset()
    {
        long seconds = (System.currentTimeMillis() - get2010().getTimeInMillis()) / 1000;
        return new byte[]{SET_TIME_COMMAND, (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)};
    }

    static Date getDateFrom2010Offset(BigDecimal seconds)
    {
        return new Date(get2010().getTimeInMillis() + seconds.longValue() * 1000);
    }

    private static Calendar get2010()
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(2010, Calendar.JANUARY, 1);
        return calendar;
    }
}
