/*
 * Shares BLE steps among the AD controllers: looking up characteristics on an open connection and
 * either writing the current time or subscribing to indications on the peripheral's reading
 * characteristic.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import rx.functions.Func1;
import rx.Observable;

abstract class RxBaseADController extends RxBleController {

    /**
     * Full UUID of the custom characteristic that the AD subclasses write commands to and read
     * from.
     */
    static final String AD_CUSTOM_CHARACTERISTIC = "233BF001-5A34-1B6D-975C-000D5690ABE4";

    /**
     * Finds the characteristic with 16-bit code 2A08 and writes the bytes from getCurrentTime.
     * Those bytes are computed when the characteristic is found, not when this method is called.
     */
    Observable<byte[]> writeTime(final RxBleDevice connectedDevice, final RxBleConnection conn) {

        return findRxCharacteristic(conn, CompatBluetoothUuid.getUUIDfrom16BitCode("2A08"))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {

                        return writeRxCharacteristic(connectedDevice, conn, characteristic, BLEStandard.CurrentTimeService.getCurrentTime());
                    }
                });
    }

    /**
     * Resolves the peripheral's reading characteristic from its UUID string, sets up indications
     * and flattens the inner stream, so callers receive each indicated value directly.
     */
    Observable<byte[]> subscribeForReadings(final RxBleDevice connectedDevice, final RxBleConnection conn) {

        return findRxCharacteristic(conn, CompatBluetoothUuid.getUUIDfromString(bluetoothPeripheral.getCharacteristicUUID()))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {

                    @Override
                    public Observable<Observable<byte[]>> call(final BluetoothGattCharacteristic characteristic) {
                        return setupRxIndication(connectedDevice, conn, characteristic);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {
                        return observable;
                    }
                });
    }
}
