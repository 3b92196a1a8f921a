package com.belnovel.mobile.ble;

/**
 * The Controller responsible for Reading records from attached Bluetooth LE Peripherals.
 */
 abstract class BLEReadingController extends BLEController {
	
	/**
	 * FSM State identifier string which indicates that the BLEReadingController is currently
	 * retrieving records from the Bluetooth Peripheral.
	 */
	protected static final String FSM_STATE_READING = "stateReading";

    /**
     * FSM State identifier string which indicates that a read process has failed.
     */
    protected static final String FSM_STATE_READING_FAIL = "stateReadingFail";

    /**
     * FSM State identifier string which indicates that a read process has succeeded.
     */
    protected static final String FSM_STATE_READING_SUCCESS = "stateReadingSuccess";
	
	/**
	 * FSM State identifier string which indicates that all records have been retrieved from the
	 * Bluetooth Peripheral and we are now preparing to terminate the connection.
	 */
	protected static final String FSM_STATE_DONE = "stateDone";
	
	/**
	 * FSM State identifier string indicating that the BLEReadingController is discovering 
	 * the services provided by the connected bluetooth Peripheral device.
	 */
	protected static final String FSM_STATE_SERVICE_DISCOVERY = "stateServiceDiscovery";

    /**
     * FSM Event identifier string which indicates that a Read was completed successfully.
     */
    protected static final String FSM_EVENT_READ_SUCCESS = "eventReadSuccess";

	/**
	 * FSM Event identifier string which indicates that a read was completed but not successfully.
	 */
	protected static final String FSM_EVENT_READ_FAIL = "eventReadFail";
	
	/**
	 * FSM Event identifier string which indicates that a record has been read from the attached
	 * Bluetooth peripheral.
	 */
	protected static final String FSM_EVENT_RECORD_RECEIVED = "eventRecordReceived";
	
	/**
	 * FSM Event identifier string which indicates that we have received all of our records 
	 * from the attached bluetooth peripheral.
	 */
	protected static final String FSM_EVENT_ALL_RECORDS_RECEIVED = "eventAllRecordsReceived";

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.READ;
    }
}
