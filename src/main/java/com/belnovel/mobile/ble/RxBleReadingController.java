/*
 * Fixes the controller mode to READ for every subclass.
 */
package com.belnovel.mobile.ble;

abstract class RxBleReadingController extends RxBleController {

    @Override
    protected ControllerMode operation() {

        return ControllerMode.READ;
    }
}
