package com.belnovel.mobile.ble;

/**
 * Omron Bluetooth LE controller that runs in reading mode.
 */
class BleOmronReadingController extends BLEOmronController {

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.READ;
    }
}
