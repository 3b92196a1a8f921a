package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.aa;
import com.polidea.rxandroidble.y;
import com.polidea.rxandroidble.z;
import com.belnovel.mobile.record.Record;

import java.util.UUID;

import rx.b.b_2;
import rx.b.g;
import rx.e_2;

/**
 * RxJava implementation of a BLE scanning controller for AD devices.
 * After bonding it writes the current time, then checks, reads and clears
 * the device's reading buffer. No records are emitted.
 */
class RxADScanningController extends RxBaseADController {

    private static final byte[] CHECK_BUFFER_COMMAND = { 0x02, 0x00, (byte) 0xD6 };
    private static final byte[] DELETE_BUFFER_COMMAND = { 0x03, 0x01, (byte) 0xA6, 0x00 };

    @Override
    e_2<Record> prepareRxConnection(final z device) {
        return connectRxGatt(device, false)
                .c(new g<y, e_2<byte[]>>() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public e_2<byte[]> call(final y connection) {

                        return RxBondReceiver.asObservable(device)
                                .b(new b_2<z>() {
                                    @Override
                                    public void call(z device) {
                                        Log.a("On bonded: " + device.c());
                                    }
                                })
                                .c(new g<z, e_2<byte[]>>() {

                                    @Override
                                    public e_2<byte[]> call(final z bondedDevice) {

                                        return discoverRxServices(bondedDevice, connection)
                                                .c(new g<aa, e_2<byte[]>>() {

                                                    @Override
                                                    public e_2<byte[]> call(aa server) {

                                                        return writeTime(bondedDevice, connection)
                                                                .c(new g<byte[], e_2<byte[]>>() {

                                                                    @Override
                                                                    public e_2<byte[]> call(byte[] ignore) {

                                                                        return checkReadingBuffer(bondedDevice, connection)
                                                                                .c(new g<byte[], e_2<byte[]>>() {

                                                                                    @Override
                                                                                    public e_2<byte[]> call(byte[] ignore) {

                                                                                        return readCustomService(bondedDevice, connection)
                                                                                                .c(new g<byte[], e_2<byte[]>>() {

                                                                                                    @Override
                                                                                                    public e_2<byte[]> call(byte[] ignore) {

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
                .g()
                .c(new g<byte[], e_2<Record>>() {

                    @Override
                    public e_2<Record> call(byte[] ignore) {

                        return e_2.b();
                    }
                })
                .f(disconnectSubject);
    }

    @Override
    Record parseRecord(final byte[] reading) {

        return null;
    }

    e_2<byte[]> checkReadingBuffer(final z connectedDevice, final y conn) {

        return findRxCharacteristic(conn, UUID.fromString(AD_CUSTOM_CHARACTERISTIC))
                .c(new g<BluetoothGattCharacteristic, e_2<byte[]>>() {

                    @Override
                    public e_2<byte[]> call(BluetoothGattCharacteristic characteristic) {

                        return writeRxCharacteristic(connectedDevice, conn, characteristic, CHECK_BUFFER_COMMAND);
                    }
                });
    }

    e_2<byte[]> readCustomService(final z connectedDevice, final y conn) {

        return findRxCharacteristic(conn, UUID.fromString(AD_CUSTOM_CHARACTERISTIC))
                .c(new g<BluetoothGattCharacteristic, e_2<byte[]>>() {

                    @Override
                    public e_2<byte[]> call(BluetoothGattCharacteristic characteristic) {

                        return readRxCharacteristic(connectedDevice, conn, characteristic);
                    }
                });
    }

    e_2<byte[]> clearBuffer(final z connectedDevice, final y conn) {

        return findRxCharacteristic(conn, UUID.fromString(AD_CUSTOM_CHARACTERISTIC))
                .c(new g<BluetoothGattCharacteristic, e_2<byte[]>>() {

                    @Override
                    public e_2<byte[]> call(BluetoothGattCharacteristic characteristic) {

                        return writeRxCharacteristic(connectedDevice, conn, characteristic, DELETE_BUFFER_COMMAND);
                    }
                });
    }

    @Override
    protected ControllerMode operation() {

        return ControllerMode.SCAN;
    }
}
