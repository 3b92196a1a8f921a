package com.belnovel.mobile.ble;

/**
 * The Controller responsible for connecting, and interacting with Bluetooth LE Peripherals
 * in scanning mode.
 */
abstract class BLEScanningController extends BLEController {

	/**
	 * FSM State identifier string which indicates that the BLEScanningController failed to pair
	 * with the Bluetooth Peripheral.
	 */
	protected static final String FSM_STATE_PAIR_FAIL = "statePairFail";
	
	/**
	 * FSM State identifier string which indicates that the BLEScanningController was able to pair
	 * with the Bluetooth Peripheral successfully.
	 */
	protected static final String FSM_STATE_PAIR_SUCCESS = "statePairSuccess";

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }
}
