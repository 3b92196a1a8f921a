package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.y;
import com.polidea.rxandroidble.z;
import com.belnovel.mobile.record.Weight;

class WeightScaleController extends BluetoothReadingController {

    @Override
    void onGattDisconnected(z device, y gatt, int status) {
        // Report all the readings collected so far
        handleSuccess();
    }

    @Override
    void onCharacteristicChanged(z device, y gatt, BluetoothGattCharacteristic characteristic) {
        if(characteristic.getValue().length > 0) {
            Weight newRecord = BLEStandard.WeightService.Measurement
                    .parse(characteristic.getValue())
                    .toRecord(getBluetoothPeripheral());
            records.add(newRecord);
        }
    }
}
