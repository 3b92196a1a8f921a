/*
 * Reads measurements over BLE by preparing three characteristics in parallel on one connection
 * before listening for readings. The time characteristic gets notifications enabled and then the
 * current time written. The battery characteristic gets notifications enabled, and the measurement
 * characteristic's notification stream is set up. Once all three have produced a value,
 * measurement notifications become records through the subclass's parseRecord. Unlike the base
 * controller, no reading timeout applies, so the stream ends only on error, on completion or when
 * disconnectSubject emits.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import rx.functions.Func1;
import rx.functions.Func3;
import rx.Observable;

abstract class RxBleOmronController extends RxBleController {

    /**
     * zip combines the values of its three sources by position. The reading stream is therefore
     * built only after updateTime has written the time, the first battery notification value has
     * arrived and the measurement notification observable exists. If the battery never notifies,
     * no readings flow. The time and battery values are ignored. The measurement characteristic is
     * looked up again so that getNotificationFromObservable can wrap the notification observable
     * together with it.
     */
    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {

        return connectRxGatt(device, false)
                .flatMap(new Func1<RxBleConnection, Observable<Record>>() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public Observable<Record> call(final RxBleConnection connection) {

                        return Observable.zip(updateTime(device, connection),
                                registerBattery(device, connection),
                                registerMeasurement(device, connection),
                                new Func3<byte[], byte[], Observable<byte[]>, Observable<byte[]>>() {

                                    @Override
                                    public Observable<byte[]> call(byte[] ignore, byte[] ignore2, final Observable<byte[]> observable) {
                                        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(
                                                bluetoothPeripheral.getCharacteristicUUID()).getUuid())
                                                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {

                                                    @Override
                                                    public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {

                                                        return getNotificationFromObservable(device, connection, characteristic, observable);
                                                    }
                                                });
                                    }
                                })
                                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {

                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> observable) {

                                        // Flattening the wrapped reading stream lets the filters
                                        // below see raw values.
                                        return observable;
                                    }
                                })
                                .filter(new Func1<byte[], Boolean>() {

                                    @Override
                                    public Boolean call(byte[] bytes) {

                                        return isValidBytes(bytes);
                                    }
                                })
                                .map(new Func1<byte[], Record>() {

                                    @Override
                                    public Record call(byte[] readingBytes) {

                                        return parseRecord(readingBytes);
                                    }
                                })
                                .filter(new Func1<Record, Boolean>() {

                                    @Override
                                    public Boolean call(Record record) {

                                        return isValidRecord(record);
                                    }
                                })
                                .takeUntil(disconnectSubject);
                    }
                });
    }

    /**
     * Finds the characteristic with 16-bit code 2A2B, enables its notifications and, once setup
     * emits, writes the current time to it. The notification observable itself is never
     * subscribed, so the write is gated only by the setup, not by any notified value.
     */
    private Observable<byte[]> updateTime(final RxBleDevice connectedDevice, final RxBleConnection conn) {

        return findRxCharacteristic(conn, CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A2B").getUuid())
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(final BluetoothGattCharacteristic characteristic) {

                        return registerTime(connectedDevice, conn, characteristic)
                                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {

                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> observable) {

                                        return writeTime(connectedDevice, conn, characteristic);
                                    }
                                });
                    }
                });
    }

    /**
     * setCurrentTime stores the time in the characteristic's value, and getValue then reads it
     * back. Swapping the two steps would write the previous value.
     */
    private Observable<byte[]> writeTime(RxBleDevice connectedDevice, RxBleConnection conn, BluetoothGattCharacteristic characteristic) {

        BLEStandard.CurrentTimeService.setCurrentTime(characteristic);

        return writeRxCharacteristic(connectedDevice, conn, characteristic, characteristic.getValue());
    }

    /**
     * Emits the notification observable for the time characteristic; its emission signals that
     * setup has finished.
     */
    private Observable<Observable<byte[]>> registerTime(RxBleDevice connectedDevice, RxBleConnection conn, BluetoothGattCharacteristic characteristic) {

        return setupRxNotification(connectedDevice, conn, characteristic);
    }

    /**
     * Finds the characteristic with 16-bit code 2A19, enables notifications and flattens them, so
     * it emits each notified value. The zip in prepareRxConnection waits for the first of them.
     */
    private Observable<byte[]> registerBattery(final RxBleDevice connectedDevice, final RxBleConnection conn) {

        return findRxCharacteristic(conn, CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A19").getUuid())
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {

                    @Override
                    public Observable<Observable<byte[]>> call(BluetoothGattCharacteristic characteristic) {

                        return setupRxNotification(connectedDevice, conn, characteristic);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {

                        return observable;
                    }
                });
    }

    /**
     * Emits the notification observable for the peripheral's reading characteristic without
     * subscribing to it. prepareRxConnection consumes it once the other two steps have emitted.
     */
    private Observable<Observable<byte[]>> registerMeasurement(final RxBleDevice connectedDevice, final RxBleConnection conn) {

        return findRxCharacteristic(conn, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(
                bluetoothPeripheral.getCharacteristicUUID()).getUuid())
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {

                    @Override
                    public Observable<Observable<byte[]>> call(BluetoothGattCharacteristic characteristic) {

                        return setupRxNotification(connectedDevice, conn, characteristic);
                    }
                });
    }
}
