package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Interface used to receive pairing/reading data from a BluetoothPeripheralController.
 */
public interface BluetoothPeripheralControllerListener
{

    /**
     * @param controller <code>BluetoothPeripheralController</code> reporting the event
     * @param peripheral <code>BluetoothPeripheral</code> discovered by the <code>BluetoothPeripheralController</code>
     */
    void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    /**
     * This callback is only relevant to reading/measurement operations. Any value returned by this function will be ignored for pairing operations.
     *
     * This function utilizes a return value paradigm; to submit a set of readings, the function should return true. In the case where the readings should not be submitted, the function should return false.
     *
     * @param controller <code>BluetoothPeripheralController</code> reporting the event
     * @param peripheral <code>BluetoothPeripheral</code> reading was successfully returned from
     * @param records List of records found from the reading
     * @return True if the readings from the <code>BluetoothPeripheral</code> should be submitted
     */
    boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records);

    /**
     *
     * @param controller <code>BluetoothPeripheralController</code> reporting the event
     * @param peripheral <code>BluetoothPeripheral</code> the controller was pairing/reading from
     * @param error <code>BluetoothError</code> that occurred in the process of carrying out an operation with the <code>BluetoothPeripheral</code>
     */
    void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error);
}
