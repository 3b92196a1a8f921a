/*
 * Reads a temperature from a thermometer characteristic into a Biometrics record, allowing extra
 * connection attempts.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;

import rx.Observable;

class RxThermometerReadingController extends RxBleReadingController {

    RxThermometerReadingController() {
        // Sets the inherited GATT connect retry count to 2.
        this.numberOfGattConnectRetriesAllowed = 2;
    }

    @Override
    Observable<Record> prepareRxConnection(RxBleDevice device) {
        // retry(1) resubscribes once after an error, so the whole inherited chain runs at most
        // twice.
        return super.prepareRxConnection(device).retry(1);
    }

    @Override
    Record parseRecord(byte[] value) {
        Biometrics rec = new Biometrics(bluetoothPeripheral);

        // Reads a FORMAT_FLOAT value starting at offset 1.
        BigDecimal temp = BLEStandard.Util.readBigDecimalFromCharacteristic(value, BluetoothGattCharacteristic.FORMAT_FLOAT, 1);
        // Rounding happens in two steps, e.g. 37.249 becomes 37.25 and then 37.3, whereas rounding
        // once to one place would give 37.2.
        temp = temp.setScale(2, BigDecimal.ROUND_HALF_UP);
        temp = temp.setScale(1, BigDecimal.ROUND_HALF_UP);
        rec.setTemperature(temp);

        return rec;
    }

    @Override
    protected Boolean isValidBytes(byte[] bytes) {
        // Adds a minimum length of six bytes to the inherited check.
        return super.isValidBytes(bytes) && bytes.length >= 6;
    }
}
