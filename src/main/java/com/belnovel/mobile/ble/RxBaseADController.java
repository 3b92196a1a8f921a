package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.y;
import com.polidea.rxandroidble.z;

import rx.b.g;
import rx.e_2;

abstract class RxBaseADController extends RxBleController {

    static final String AD_CUSTOM_CHARACTERISTIC = "233BF001-5A34-1B6D-975C-000D5690ABE4";

    e_2<byte[]> writeTime(final z connectedDevice, final y conn) {

        return findRxCharacteristic(conn, CompatBluetoothUuid.getUUIDfrom16BitCode("2A08"))
                .c(new g<BluetoothGattCharacteristic, e_2<byte[]>>() {

                    @Override
                    public e_2<byte[]> call(BluetoothGattCharacteristic characteristic) {

                        return writeRxCharacteristic(connectedDevice, conn, characteristic, BLEStandard.CurrentTimeService.getCurrentTime());
                    }
                });
    }

    e_2<byte[]> subscribeForReadings(final z connectedDevice, final y conn) {

        return findRxCharacteristic(conn, CompatBluetoothUuid.getUUIDfromString(bluetoothPeripheral.getCharacteristicUUID()))
                .c(new g<BluetoothGattCharacteristic, e_2<e_2<byte[]>>>() {

                    @Override
                    public e_2<e_2<byte[]>> call(final BluetoothGattCharacteristic characteristic) {
                        return setupRxIndication(connectedDevice, conn, characteristic);
                    }
                })
                .c(new g<e_2<byte[]>, e_2<byte[]>>() {

                    @Override
                    public e_2<byte[]> call(e_2<byte[]> observable) {
                        return observable;
                    }
                });
    }
}
