/*
 * Runs the RxJava reading flow shared by the BLE controllers: scan for a device, connect, find the
 * peripheral's characteristic, turn incoming bytes into records and hand the collected list to
 * handleSuccess. beginScan owns the outer pipeline and the error policy. prepareRxConnection
 * builds the per-device stream and is overridden by the device-specific subclasses. parseRecord is
 * the one step every subclass must supply. The discovered device is kept in the bluetoothDevice
 * field, which both beginScan and onPeripheralFound write.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.Observable;

abstract class RxBleController extends BluetoothController {

    /**
     * After an error, retry resubscribes the whole chain, scan included. With
     * numberOfGattConnectRetriesAllowed = 2 there are up to three attempts, and records already
     * emitted by a failed attempt stay in the collected list. toList emits only when the stream
     * completes, so handleSuccess runs only after completion and never while the stream stays
     * open.
     */
    @Override
    protected void beginScan() {

        clientSubscriptions.add(prepareScanDevice()
                .doOnNext(new Action1<RxBleDevice>() {

                    @Override
                    public void call(RxBleDevice bluetoothDevice) {

                        // store a reference to the discovered device
                        RxBleController.this.bluetoothDevice = bluetoothDevice;
                    }
                })
                .flatMap(new Func1<RxBleDevice, Observable<Record>>() {

                    @Override
                    public Observable<Record> call(final RxBleDevice device) {

                        return prepareRxConnection(device)
                                .onErrorResumeNext(new Func1<Throwable, Observable<Record>>() {

                                    @Override
                                    public Observable<Record> call(Throwable throwable) {

                                        // the peripheral's disconnect ends the reading with the records read so far
                                        return throwable instanceof BleDisconnectedException ? Observable.<Record>empty() : Observable.<Record>error(throwable);
                                    }
                                });
                    }
                })
                .retry(numberOfGattConnectRetriesAllowed)
                .subscribeOn(Schedulers.io())
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Record>>() {

                    @Override
                    public void call(List<Record> records) {

                        // Replacing rather than appending keeps records from an earlier run out of
                        // the shared list.
                        RxBleController.this.records.clear();
                        RxBleController.this.records.addAll(records);
                        RxBleController.this.handleSuccess();
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable t) {

                        handleThrowable(t);
                    }
                })
        );
    }

    abstract Record parseRecord(byte[] value);

    /**
     * Default per-device stream: connect, discover services, then find the characteristic given by
     * the peripheral's 16-bit code. doRxCharacteristicAction supplies the raw values. Null or
     * empty arrays are dropped before parseRecord, and null records after it. timeout fails with
     * TimeoutException when no value passes the filters within the peripheral's interval in
     * seconds; intValue truncates a fractional interval, so 2.9 becomes 2. That error is not a
     * disconnect, so beginScan retries or reports it.
     */
    Observable<Record> prepareRxConnection(final RxBleDevice device) {

        return connectRxGatt(device, false)
                .flatMap(new Func1<RxBleConnection, Observable<Record>>() {

                    @Override
                    public Observable<Record> call(final RxBleConnection connection) {

                        return discoverRxServices(device, connection)
                                .flatMap(new Func1<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>() {

                                    @Override
                                    public Observable<BluetoothGattCharacteristic> call(RxBleDeviceServices server) {

                                        return findRxCharacteristic(connection,
                                                CompatBluetoothUuid.getParcelUUIDfrom16BitCode(
                                                        bluetoothPeripheral.getCharacteristicUUID()).getUuid());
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
                                .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS)
                                .takeUntil(disconnectSubject);
                    }
                });
    }

    /**
     * Gate used by every subclass pipeline: a null or zero-length array is dropped before parsing.
     */
    Boolean isValidBytes(byte[] bytes) {
        return bytes != null && bytes.length > 0;
    }

    /**
     * Drops null records, such as the one RxADScanningController.parseRecord returns.
     */
    Boolean isValidRecord(Record r) {
        return r != null;
    }

    /**
     * Only the first call acts, because peripheralFound stays true afterwards and later scan
     * results are ignored. When a listener is set, it receives the underlying Android
     * BluetoothDevice.
     */
    @Override
    void onPeripheralFound(RxBleDevice bluetoothDevice, byte[] data) {
        if (!peripheralFound) {
            this.bluetoothDevice = bluetoothDevice;
            peripheralFound = true;

            // since we found the peripheral, end the scan
            stopScan();

            if (bluetoothControllerListener != null) {
                bluetoothControllerListener.onPeripheralFound(this, bluetoothDevice.getBluetoothDevice());
            }
        }
    }
}
