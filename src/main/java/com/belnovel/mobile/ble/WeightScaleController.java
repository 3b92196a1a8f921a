/*
 * Collects a Weight record from each non-empty measurement notification and reports them all only
 * when the GATT connection drops.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Weight;

class WeightScaleController extends BluetoothReadingController {

    @Override
    void onGattDisconnected(RxBleDevice device, RxBleConnection gatt, int status) {
        // Report all the readings collected so far
        handleSuccess();
    }

    @Override
    void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        // Empty notifications are skipped; each other one is parsed as a weight measurement and
        // appended, so several readings can build up.
        if(characteristic.getValue().length > 0) {
            Weight newRecord = BLEStandard.WeightService.Measurement
                    .parse(characteristic.getValue())
                    .toRecord(getBluetoothPeripheral());
            records.add(newRecord);
        }
    }
}
