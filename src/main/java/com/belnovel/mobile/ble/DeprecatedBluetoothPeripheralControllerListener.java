package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Inform delegate of results received from peripherals.
 *
 * @deprecated
 */
@Deprecated
public class DeprecatedBluetoothPeripheralControllerListener {

    public void isReadyToReadFromPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
        // no-op
    }

    public void didCancelReadingForPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
        // no-op
    }

    /**
     * Return TRUE to continue submitting the records, or false to stop
     *
     * Only returns true by default!
     *
     * @param controller the controller for the known peripheral
     * @param peripheral the peripheral for which the records were found
     * @param record the records that were found
     */
    public boolean shouldSubmitReadingsFromPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> record) {
        return true;
    }

    public void didPairPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
        // no-op
    }

    public void didNotPairPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) {
    }

    public void readingFailedForPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) {
        // no-op
    }

    public void isPairing(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
    }

}
