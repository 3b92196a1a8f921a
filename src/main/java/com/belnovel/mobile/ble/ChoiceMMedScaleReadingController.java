/*
 * Turns a scale notification into a Weight record for the peripheral, or null when the decoded
 * weight is missing or not above zero.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

class ChoiceMMedScaleReadingController extends ChoiceMMedReadingController {

    @Override
    protected Record createRecord(BluetoothGattCharacteristic characteristic) {
        // Reads the unsigned 16-bit value at byte offset 5 and moves the decimal point one place
        // left, so a raw 725 becomes 72.5.
        BigDecimal weight = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 5).movePointLeft(1);
        Weight weightRecord = null;
        if (weight != null && weight.compareTo(BigDecimal.ZERO) > 0) {
            weightRecord = new Weight(bluetoothPeripheral);
            weightRecord.setWeight(weight);
        }
        return weightRecord;
    }
}
