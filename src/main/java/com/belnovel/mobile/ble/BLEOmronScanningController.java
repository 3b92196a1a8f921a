package com.belnovel.mobile.ble;

/**
 * Omron Bluetooth LE controller that runs in scanning mode.
 */
class BLEOmronScanningController extends BLEOmronController {

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }
}
