package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.y;
import com.polidea.rxandroidble.z;
import com.belnovel.mobile.record.Record;

import rx.b.g;
import rx.b.i;
import rx.e_2;

abstract class RxBleOmronController extends RxBleController {

    @Override
    e_2<Record> prepareRxConnection(final z device) {

        return connectRxGatt(device, false)
                .c(new g<y, e_2<Record>>() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public e_2<Record> call(final y connection) {

                        return e_2.a(updateTime(device, connection),
                                registerBattery(device, connection),
                                registerMeasurement(device, connection),
                                new i<byte[], byte[], e_2<byte[]>, e_2<byte[]>>() {

                                    @Override
                                    public e_2<byte[]> call(byte[] ignore, byte[] ignore2, final e_2<byte[]> observable) {
                                        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(
                                                bluetoothPeripheral.getCharacteristicUUID()).getUuid())
                                                .c(new g<BluetoothGattCharacteristic, e_2<byte[]>>() {

                                                    @Override
                                                    public e_2<byte[]> call(BluetoothGattCharacteristic characteristic) {

                                                        return getNotificationFromObservable(device, connection, characteristic, observable);
                                                    }
                                                });
                                    }
                                })
                                .c(new g<e_2<byte[]>, e_2<byte[]>>() {

                                    @Override
                                    public e_2<byte[]> call(e_2<byte[]> observable) {

                                        return observable;
                                    }
                                })
                                .b(new g<byte[], Boolean>() {

                                    @Override
                                    public Boolean call(byte[] bytes) {

                                        return isValidBytes(bytes);
                                    }
                                })
                                .d(new g<byte[], Record>() {

                                    @Override
                                    public Record call(byte[] readingBytes) {

                                        return parseRecord(readingBytes);
                                    }
                                })
                                .b(new g<Record, Boolean>() {

                                    @Override
                                    public Boolean call(Record record) {

                                        return isValidRecord(record);
                                    }
                                })
                                .f(disconnectSubject);
                    }
                });
    }

    private e_2<byte[]> updateTime(final z connectedDevice, final y conn) {

        return findRxCharacteristic(conn, CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A2B").getUuid())
                .c(new g<BluetoothGattCharacteristic, e_2<byte[]>>() {

                    @Override
                    public e_2<byte[]> call(final BluetoothGattCharacteristic characteristic) {

                        return registerTime(connectedDevice, conn, characteristic)
                                .c(new g<e_2<byte[]>, e_2<byte[]>>() {

                                    @Override
                                    public e_2<byte[]> call(e_2<byte[]> observable) {

                                        return writeTime(connectedDevice, conn, characteristic);
                                    }
                                });
                    }
                });
    }

    private e_2<byte[]> writeTime(z connectedDevice, y conn, BluetoothGattCharacteristic characteristic) {

        BLEStandard.CurrentTimeService.setCurrentTime(characteristic);

        return writeRxCharacteristic(connectedDevice, conn, characteristic, characteristic.getValue());
    }

    private e_2<e_2<byte[]>> registerTime(z connectedDevice, y conn, BluetoothGattCharacteristic characteristic) {

        return setupRxNotification(connectedDevice, conn, characteristic);
    }

    private e_2<byte[]> registerBattery(final z connectedDevice, final y conn) {

        return findRxCharacteristic(conn, CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A19").getUuid())
                .c(new g<BluetoothGattCharacteristic, e_2<e_2<byte[]>>>() {

                    @Override
                    public e_2<e_2<byte[]>> call(BluetoothGattCharacteristic characteristic) {

                        return setupRxNotification(connectedDevice, conn, characteristic);
                    }
                })
                .c(new g<e_2<byte[]>, e_2<byte[]>>() {

                    @Override
                    public e_2<byte[]> call(e_2<byte[]> observable) {

                        return observable;
                    }
                });
    }

    private e_2<e_2<byte[]>> registerMeasurement(final z connectedDevice, final y conn) {

        return findRxCharacteristic(conn, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(
                bluetoothPeripheral.getCharacteristicUUID()).getUuid())
                .c(new g<BluetoothGattCharacteristic, e_2<e_2<byte[]>>>() {

                    @Override
                    public e_2<e_2<byte[]>> call(BluetoothGattCharacteristic characteristic) {

                        return setupRxNotification(connectedDevice, conn, characteristic);
                    }
                });
    }
}
