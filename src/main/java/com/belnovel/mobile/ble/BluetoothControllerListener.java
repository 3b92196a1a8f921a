package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Receives the progress of a single <code>BluetoothController</code> operation (pairing or reading).
 */
interface BluetoothControllerListener
{
    /**
     * @param controller controller reporting the event
     * @param device     the device that matched the peripheral during the scan
     */
    void onPeripheralFound(BluetoothController controller, BluetoothDevice device);

    /**
     * @param controller controller reporting the event
     * @param records    records read from the peripheral (empty when pairing)
     */
    void onSuccess(BluetoothController controller, List<Record> records);

    /**
     * @param controller controller reporting the event
     * @param error      the error that ended the operation
     */
    void onFail(BluetoothController controller, BluetoothPeripheralController.BluetoothError error);
}
