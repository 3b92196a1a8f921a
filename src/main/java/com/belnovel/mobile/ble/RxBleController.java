package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.aa;
import com.polidea.rxandroidble.y;
import com.polidea.rxandroidble.z;
import com.belnovel.mobile.record.Record;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.a.b.a_2;
import rx.b.b_2;
import rx.b.g;
import rx.e_2;

abstract class RxBleController extends BluetoothController {

    @Override
    protected void beginScan() {

        clientSubscriptions.a(prepareScanDevice()
                .b(new b_2<z>() {

                    @Override
                    public void call(z bluetoothDevice) {

                        // store a reference to the discovered device
                        RxBleController.this.bluetoothDevice = bluetoothDevice;
                    }
                })
                .c(new g<z, e_2<Record>>() {

                    @Override
                    public e_2<Record> call(final z device) {

                        return prepareRxConnection(device);
                    }
                })
                .a(numberOfGattConnectRetriesAllowed)
                .b(rx.g.a_2.c())
                .n()
                .a(a_2.a())
                .a(new b_2<List<Record>>() {

                    @Override
                    public void call(List<Record> records) {

                        RxBleController.this.records.clear();
                        RxBleController.this.records.addAll(records);
                        RxBleController.this.handleSuccess();
                    }
                }, new b_2<Throwable>() {

                    @Override
                    public void call(Throwable t) {

                        handleThrowable(t);
                    }
                })
        );
    }

    abstract Record parseRecord(byte[] value);

    e_2<Record> prepareRxConnection(final z device) {

        return connectRxGatt(device, false)
                .c(new g<y, e_2<Record>>() {

                    @Override
                    public e_2<Record> call(final y connection) {

                        return discoverRxServices(device, connection)
                                .c(new g<aa, e_2<BluetoothGattCharacteristic>>() {

                                    @Override
                                    public e_2<BluetoothGattCharacteristic> call(aa server) {

                                        return findRxCharacteristic(connection,
                                                CompatBluetoothUuid.getParcelUUIDfrom16BitCode(
                                                        bluetoothPeripheral.getCharacteristicUUID()).getUuid());
                                    }
                                })
                                .c(new g<BluetoothGattCharacteristic, e_2<byte[]>>() {

                                    @Override
                                    public e_2<byte[]> call(BluetoothGattCharacteristic characteristic) {

                                        return doRxCharacteristicAction(device, connection, characteristic);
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
                                .b(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS)
                                .f(disconnectSubject);
                    }
                });
    }

    Boolean isValidBytes(byte[] bytes) {
        return bytes != null && bytes.length > 0;
    }

    Boolean isValidRecord(Record r) {
        return r != null;
    }

    @Override
    void onPeripheralFound(z bluetoothDevice, byte[] data) {
        if (!peripheralFound) {
            this.bluetoothDevice = bluetoothDevice;
            peripheralFound = true;

            // since we found the peripheral, end the scan
            stopScan();

            if (bluetoothControllerListener != null) {
                bluetoothControllerListener.onPeripheralFound(this, bluetoothDevice.d());
            }
        }
    }
}
