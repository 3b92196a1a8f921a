package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

/**
 * Default implementation to read most scales.
 *
 * This controller is responsible for taking a series of bytes and parsing them
 * based on known properties of the servicing scale.
 */
class ScaleReadingController extends BluetoothReadingController {

    private final int VALID_DATA_LENGTH = 6;
    private BigDecimal weightKg = BigDecimal.ZERO;


    @Override
    protected void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        //We're receiving an update of sorts.  Let's make sure that it has the right data structure
        if (characteristic.getValue().length >= VALID_DATA_LENGTH && weightKg.equals(BigDecimal.ZERO)) {

            short firstByte = (short)(0xff & characteristic.getValue()[0]);

            if (firstByte == 0xCF) {

                setState(BluetoothController.ControllerState.READING);

                weightKgReadingFromData(characteristic);
                Weight weight = new Weight(bluetoothPeripheral);
                weight.setWeight(weightKg);
                records.add(weight);
                handleSuccess();
            }
        }
    }

    private void weightKgReadingFromData(BluetoothGattCharacteristic characteristic) {
        weightKg = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 4, true);
        weightKg = weightKg.movePointLeft(1);
        weightKg = weightKg.setScale(1, BigDecimal.ROUND_HALF_UP);
    }
}
