/*
 * Reads blood pressure measurements from a connected peripheral and turns them into Records. After
 * connecting and discovering services, it finds the characteristic named by the peripheral's
 * 16-bit UUID code and takes values from doRxCharacteristicAction. Each value is length-checked,
 * parsed into a Measurement, checked with isValid() and converted with toRecord. The stream ends
 * when disconnectSubject emits, or fails when no Record arrives within the reading timeout.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

class RxBloodPressureReadingController extends RxBleReadingController{

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        return connectRxGatt(device, false)
                .flatMap(new Func1<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> call (final RxBleConnection connection) {
                        return discoverRxServices(device, connection)
                                .flatMap(new Func1<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>() {
                                    @Override
                                    public Observable<BluetoothGattCharacteristic> call(RxBleDeviceServices deviceServices) {
                                        // getCharacteristicUUID() is treated as a four-hex-digit
                                        // 16-bit code and expanded to a full UUID before the
                                        // lookup.
                                        return findRxCharacteristic(
                                                connection,
                                                CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid()
                                        );
                                    }
                                })
                                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                                        return doRxCharacteristicAction(device, connection, characteristic);
                                    }
                                })
                                .filter(new Func1<byte[], Boolean>() {
                                    @Override
                                    public Boolean call(byte[] data) {
                                        return isValidBytes(data);
                                    }
                                })
                                .map(new Func1<byte[], BLEStandard.BloodPressureService.Measurement>() {
                                    @Override
                                    public BLEStandard.BloodPressureService.Measurement call(byte[] data) {
                                        return parseMeasurement(data);
                                    }
                                })
                                .filter(new Func1<BLEStandard.BloodPressureService.Measurement, Boolean>() {
                                    @Override
                                    public Boolean call(BLEStandard.BloodPressureService.Measurement bpMeasurement) {
                                        return bpMeasurement.isValid();
                                    }
                                })
                                .map(new Func1<BLEStandard.BloodPressureService.Measurement, Record>() {
                                    @Override
                                    public Record call(BLEStandard.BloodPressureService.Measurement bpMeasurement) {
                                        return bpMeasurement.toRecord(bluetoothPeripheral); }
                                })
                                .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS)
                                .takeUntil(disconnectSubject);
                    }
                });
    }

    @Override
    Record parseRecord(byte[] value) {
        return null;
    }

    /**
     * Creates an empty Measurement, lets the static parse fill it from data, and returns that same
     * instance.
     */
    BLEStandard.BloodPressureService.Measurement parseMeasurement(byte[] data) {
        BLEStandard.BloodPressureService.Measurement bpMeasurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(data, bpMeasurement);

        return bpMeasurement;
    }

    @Override
    protected Boolean isValidBytes(byte[] data) {
        // Null or fewer than five bytes is invalid; any array of five or more bytes passes.
        return data != null && data.length >= 5;
    }
}
