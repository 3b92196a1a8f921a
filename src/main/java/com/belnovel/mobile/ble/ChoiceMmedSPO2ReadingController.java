/*
 * Builds a Biometrics record holding oxygen saturation and pulse from a notification, after
 * logging the raw bytes.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.util.Arrays;

class ChoiceMmedSPO2ReadingController extends ChoiceMMedReadingController {

    @Override
    protected Record createRecord(BluetoothGattCharacteristic characteristic) {
        Log.debug("Creating record: " + Arrays.toString(characteristic.getValue()));
        // Saturation is the unsigned byte at offset 3 and pulse is the one at offset 4, and
        // neither is scaled.
        BigDecimal spo2 = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        BigDecimal pulse = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 4);
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        // Both values must be present and positive, so a zero in either one discards the built
        // record and returns null.
        if (spo2 != null && spo2.compareTo(BigDecimal.ZERO) > 0 && pulse != null && pulse.compareTo(BigDecimal.ZERO) > 0) {
            biometrics.setSpo2(spo2);
            biometrics.setRestingHeartrate(pulse);
            return biometrics;
        }
        return null;
    }
}
