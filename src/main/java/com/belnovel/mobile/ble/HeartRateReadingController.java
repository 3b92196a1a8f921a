/*
 * Collects heart rate values from notifications over a fixed window, then stores one Biometrics
 * record holding their minimum, maximum and median. The first non-empty notification starts a
 * 60-second timer on mHandler, and each notification adds its parsed non-zero value to readings.
 * When the timer fires, a copy of readings is summarised, or NoReading is reported if no value
 * arrived.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings({"WeakerAccess", "MismatchedQueryAndUpdateOfCollection"})
class HeartRateReadingController extends BluetoothReadingController {
    private static final int INVALID_HEART_RATE = 0;
    private static final int TIME_TO_OBSERVE_SECONDS = 60;
    private Runnable heartrateReadingTimeout = null;
    // Shared between the notification handler and the timer; the timer works on a copy.
    private ArrayList<Integer> readings = new ArrayList<>();

    @Override
    protected void onCharacteristicChanged(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        if (characteristic.getValue().length > 0) {
            setState(BluetoothController.ControllerState.READING);

            heartRateReadingFromData(characteristic);
            // The timer is created once and the field is not cleared here, so later notifications
            // only add values.
            if (null == heartrateReadingTimeout) {
                heartrateReadingTimeout = new Runnable() {
                    @Override
                    public void run() {
                        processHeartrateReadingTimeout(new ArrayList<>(readings));
                    }
                };
                mHandler.postDelayed(heartrateReadingTimeout, 1000 * TIME_TO_OBSERVE_SECONDS);
            }
        }
    }

    private void heartRateReadingFromData(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        byte[] bytes = bluetoothGattCharacteristic.getValue();
        // Bit 0 of the flags byte picks the width: 0 means one unsigned byte at index 1, and 1
        // means a 16-bit value at offset 1.
        int bitFormat = (bytes[0] & 1); // this results in a 0 or 1 and not a bitfield
        int heartRate = bytes[1] & 0xff;

        if (bitFormat == 1) {
            heartRate = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 1).intValue();
        }
        // Zero values are dropped.
        if (heartRate > INVALID_HEART_RATE) {
            readings.add(heartRate);
        }
    }

    private void processHeartrateReadingTimeout(ArrayList<Integer> readings) {
        if (readings.isEmpty()) {
            handleError(BluetoothPeripheralController.BluetoothError.NoReading);
            return;
        }
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);

        Collections.sort(readings);
        // Index size/2 takes the upper middle value for even counts: [60, 70, 80, 90] gives 80.
        int median = readings.get(readings.size() / 2);
        int max = readings.get(readings.size() - 1);
        int min = readings.get(0);
        // The minimum serves as both the resting and the minimum heart rate.
        biometrics.setRestingHeartrate(new BigDecimal(min));
        biometrics.setMaxHeartRate(new BigDecimal(max));
        biometrics.setMinHeartRate(new BigDecimal(min));
        biometrics.setMedianHeartRate(new BigDecimal(median));
        records.add(biometrics);
        handleSuccess();
    }

}
