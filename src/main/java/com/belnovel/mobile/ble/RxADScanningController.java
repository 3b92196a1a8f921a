/*
 * Drives an AD device through a one-shot maintenance sequence over BLE and emits no records. After
 * the GATT connection opens, it waits for the bond and discovers services. It then writes the
 * current time through the inherited writeTime, writes the check command to the custom
 * characteristic, reads that characteristic and finally writes the delete command. Each step is
 * nested inside the previous flatMap, so a step starts only after the one before it has emitted a
 * value. The three buffer helpers each look up the same custom characteristic anew from the
 * connection.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import java.util.UUID;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;

/**
 * RxJava implementation of a BLE scanning controller for AD devices.
 * After bonding it writes the current time, then checks, reads and clears
 * the device's reading buffer. No records are emitted.
 */
class RxADScanningController extends RxBaseADController {

    /**
     * Command bytes written by checkReadingBuffer; the read in readCustomService starts only after
     * this write has emitted.
     */
    private static final byte[] CHECK_BUFFER_COMMAND = { 0x02, 0x00, (byte) 0xD6 };
    /**
     * Command bytes written by clearBuffer as the last step of the sequence, issued only after the
     * read has emitted.
     */
    private static final byte[] DELETE_BUFFER_COMMAND = { 0x03, 0x01, (byte) 0xA6, 0x00 };

    /**
     * Replaces the base reading pipeline with the fixed sequence and then maps its outcome to an
     * empty stream. first() keeps only the first byte[] coming out of clearBuffer and unsubscribes
     * from the rest of the chain. If the chain completes with nothing, first() signals
     * NoSuchElementException, which beginScan's error handler does not swallow the way it swallows
     * a disconnect. takeUntil completes the stream early when disconnectSubject emits.
     */
    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        return connectRxGatt(device, false)
                .flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public Observable<byte[]> call(final RxBleConnection connection) {

                        // Nothing below runs until RxBondReceiver emits the device. Each further
                        // emission would start the sequence again, until first() downstream cuts
                        // the chain off.
                        return RxBondReceiver.asObservable(device)
                                .doOnNext(new Action1<RxBleDevice>() {
                                    @Override
                                    public void call(RxBleDevice device) {
                                        Log.debug("On bonded: " + device.getMacAddress());
                                    }
                                })
                                .flatMap(new Func1<RxBleDevice, Observable<byte[]>>() {

                                    @Override
                                    public Observable<byte[]> call(final RxBleDevice bondedDevice) {

                                        return discoverRxServices(bondedDevice, connection)
                                                .flatMap(new Func1<RxBleDeviceServices, Observable<byte[]>>() {

                                                    @Override
                                                    public Observable<byte[]> call(RxBleDeviceServices server) {

                                                        // The discovered services are not used; discovery
                                                        // only has to finish before the time write starts.
                                                        return writeTime(bondedDevice, connection)
                                                                .flatMap(new Func1<byte[], Observable<byte[]>>() {

                                                                    @Override
                                                                    public Observable<byte[]> call(byte[] ignore) {

                                                                        // The write result is ignored; it only signals that
                                                                        // the time write finished before the check command
                                                                        // is sent.
                                                                        return checkReadingBuffer(bondedDevice, connection)
                                                                                .flatMap(new Func1<byte[], Observable<byte[]>>() {

                                                                                    @Override
                                                                                    public Observable<byte[]> call(byte[] ignore) {

                                                                                        return readCustomService(bondedDevice, connection)
                                                                                                .flatMap(new Func1<byte[], Observable<byte[]>>() {

                                                                                                    @Override
                                                                                                    public Observable<byte[]> call(byte[] ignore) {

                                                                                                        return clearBuffer(bondedDevice, connection);
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                });
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                    });

            }
        })
                .first()
                .flatMap(new Func1<byte[], Observable<Record>>() {

                    @Override
                    public Observable<Record> call(byte[] ignore) {

                        // Discarding the result means this controller adds no records to the list
                        // that beginScan collects.
                        return Observable.empty();
                    }
                })
                .takeUntil(disconnectSubject);
    }

    /**
     * The overriding prepareRxConnection never calls this. A null here matches isValidRecord,
     * which rejects null records.
     */
    @Override
    Record parseRecord(final byte[] reading) {

        return null;
    }

    /**
     * Looks up the custom characteristic by its full UUID and writes the check command, passing on
     * whatever writeRxCharacteristic emits for the write.
     */
    Observable<byte[]> checkReadingBuffer(final RxBleDevice connectedDevice, final RxBleConnection conn) {

        return findRxCharacteristic(conn, UUID.fromString(AD_CUSTOM_CHARACTERISTIC))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {

                        return writeRxCharacteristic(connectedDevice, conn, characteristic, CHECK_BUFFER_COMMAND);
                    }
                });
    }

    /**
     * Reads the custom characteristic. The caller ignores the bytes read and only waits for them
     * before clearing.
     */
    Observable<byte[]> readCustomService(final RxBleDevice connectedDevice, final RxBleConnection conn) {

        return findRxCharacteristic(conn, UUID.fromString(AD_CUSTOM_CHARACTERISTIC))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {

                        return readRxCharacteristic(connectedDevice, conn, characteristic);
                    }
                });
    }

    /**
     * Writes the delete command to the same characteristic; its emission is the one that first()
     * captures in prepareRxConnection.
     */
    Observable<byte[]> clearBuffer(final RxBleDevice connectedDevice, final RxBleConnection conn) {

        return findRxCharacteristic(conn, UUID.fromString(AD_CUSTOM_CHARACTERISTIC))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {

                        return writeRxCharacteristic(connectedDevice, conn, characteristic, DELETE_BUFFER_COMMAND);
                    }
                });
    }

    /**
     * Marks this controller as a scanning one, even though it connects, writes and reads.
     */
    @Override
    protected ControllerMode operation() {

        return ControllerMode.SCAN;
    }
}
