package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import java.math.BigDecimal;

/**
 * Reads a standard blood pressure measurement (flags, systolic, diastolic, mean arterial pressure,
 * optional time stamp and pulse) from the peripheral's measurement characteristic.
 */
class BloodPressureReadingController extends BluetoothReadingController {

    private final int VALID_DATA_LENGTH = 7;
    BigDecimal diastolic = BigDecimal.ZERO;
    BLEStandard.BloodPressureService.Measurement measurement;

    @Override
    void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getValue().length < VALID_DATA_LENGTH || diastolic.intValue() != 0)
            return;

        setState(BluetoothController.ControllerState.READING);
        bloodPressureReadingFromData(characteristic);
        writeBloodPressureRecordAndSubmit();
    }

    void bloodPressureReadingFromData(BluetoothGattCharacteristic characteristic) {
        measurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(characteristic, measurement);
        diastolic = measurement.diastolic;
    }

    void writeBloodPressureRecordAndSubmit() {
        if (measurement.isValid()) {
            records.add(measurement.toRecord(bluetoothPeripheral));
        }
        // An empty record list ends the reading with NoReading
        handleSuccess();
    }
}
