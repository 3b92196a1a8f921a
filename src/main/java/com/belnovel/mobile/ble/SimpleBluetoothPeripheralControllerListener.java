package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * This is a convenience listener implementation with empty callbacks whose onSuccess always returns true
 *
 */
public class SimpleBluetoothPeripheralControllerListener implements BluetoothPeripheralControllerListener {

	@Override
	public void onPeripheralDiscovered(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral) {
		//Do nothing
	}

	@Override
	public void onFail(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) {
		//Do nothing
	}

	@Override
	public boolean onSuccess(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral, List<Record> records) {
	    return true;
	}

}
