/*
 * Turns the first temperature notification of at least six bytes into a Biometrics record and
 * reports success at once; subclasses reuse temperatureReadingFromData to parse the value.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

import java.math.BigDecimal;
import java.math.RoundingMode;

class ThermometerReadingController extends BluetoothReadingController {

    protected static final int DELAY_BEFORE_CALLING_DISCOVER_SERVICES_MS = 0;

    private final int VALID_DATA_LENGTH = 6;
    BigDecimal temperature = new BigDecimal(0);

    ThermometerReadingController() {
        delayBeforeCallingDiscoverSevicesInMs = DELAY_BEFORE_CALLING_DISCOVER_SERVICES_MS;
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();

        // Later notifications are ignored once temperature has a non-zero integer part, so only
        // one record is added.
        if(data.length < VALID_DATA_LENGTH || temperature.intValue() != 0)
            return;

        temperatureReadingFromData(characteristic);

        Biometrics newRecord = new Biometrics(bluetoothPeripheral);
        newRecord.setTemperature(temperature);
        records.add(newRecord);
        handleSuccess();
    }

    void temperatureReadingFromData(BluetoothGattCharacteristic characteristic) {
        // Reads a FORMAT_FLOAT value from offset 1, then rounds to two places and then to one; for
        // example 36.649 becomes 36.65 and then 36.7.
        temperature = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_FLOAT, 1);
        temperature = temperature.setScale(2, RoundingMode.HALF_UP);
        temperature = temperature.setScale(1, RoundingMode.HALF_UP);
    }

}
