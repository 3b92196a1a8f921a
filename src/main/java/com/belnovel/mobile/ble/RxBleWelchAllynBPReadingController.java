/*
 * Turns a raw blood-pressure reading into a Biometrics record by reading fields at fixed byte
 * offsets.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

/**
 * RxJava implementation of a BLE reading controller for Welch Allyn BP devices.
 */
class RxBleWelchAllynBPReadingController extends RxBleWelchAllynReadingController {

    /**
     * Byte 0 is skipped. Systolic and diastolic are unsigned 16-bit values at offsets 1 and 3, the
     * timestamp is 32 bits at offset 7 and the heart rate is 16 bits at offset 11. The furthest
     * field ends at byte 12, so a reading must be at least 13 bytes long to hold all four.
     */
    @Override
    Record parseRecord(byte[] abpReading) {

        final Biometrics b = new Biometrics(bluetoothPeripheral);

        b.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(abpReading, BluetoothGattCharacteristic.FORMAT_UINT16, 1));
        b.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(abpReading, BluetoothGattCharacteristic.FORMAT_UINT16, 3));
        b.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(abpReading, BluetoothGattCharacteristic.FORMAT_UINT16, 11));

        b.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(
                BLEStandard.Util.readBigDecimalFromCharacteristic(abpReading, BluetoothGattCharacteristic.FORMAT_UINT32, 7)));

        return b;
    }
}
