/*
 * Fixes the controller mode to SCAN for every subclass.
 */
package com.belnovel.mobile.ble;

abstract class RxBleScanningController extends RxBleController {

    @Override
    protected ControllerMode operation() {

        return ControllerMode.SCAN;
    }
}
