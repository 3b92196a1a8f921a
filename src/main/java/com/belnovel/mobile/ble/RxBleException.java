/*
 * Throwable that carries a BluetoothError, so error handlers can read the failure kind through
 * getError.
 */
package com.belnovel.mobile.ble;

class RxBleException extends Throwable {

    private final BluetoothPeripheralController.BluetoothError error;

    public RxBleException(BluetoothPeripheralController.BluetoothError error) {
        this.error = error;
    }

    public BluetoothPeripheralController.BluetoothError getError() {

        return error;
    }
}
