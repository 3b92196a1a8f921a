/*
 * Runs a short session with the meter over its custom characteristic: it enables indications,
 * sends a clock-write command, waits for any reply that is long enough, then sends the shutoff
 * command. onServicesDiscovered finds the characteristic and schedules the first step. After that,
 * onDescriptorWrite and onCharacteristicChanged drive stateMachine through machineState. No
 * readings are parsed or stored here.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.util.ByteUtils;

/**
 * Holds one session's state; machineState begins at SEND_CUSTOM_INDICATION_COMMAND.
 */
@SuppressWarnings("WeakerAccess")
class ForaCareGlucoseScanningController extends BluetoothScanningController {
    private final long STATE_MACHINE_HEARTBEAT_MS = 20;
    private ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;

    /**
     * Last runnable posted by runStateMachine, which is the one removeProcessStateMachineError
     * cancels.
     */
    private Runnable processStateMachineError;

    private BluetoothGattCharacteristic discoveredCustomCharacteristic;

    @Override
    protected void onServicesDiscovered(final RxBleDevice device, final RxBleConnection gatt, final int status) {
        // Found before the first step because every write in stateMachine targets it.
        discoveredCustomCharacteristic = findCharacteristic(gatt, ForaCareBaseController.FORACARE_CUSTOM_SERVICE, ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC);

        runStateMachine(device, gatt, null, null, status);
    }

    /**
     * Each call runs the step for machineState; descriptor writes arrive with a null
     * characteristic, and notifications arrive with a null descriptor.
     */
    void stateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        Log.info(machineState.getText());
        byte[] bytes = new byte[8];

        switch (machineState) {
            case SEND_CUSTOM_INDICATION_COMMAND:
                // The clock command is sent on the next call into stateMachine, such as one from
                // onDescriptorWrite.
                writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, discoveredCustomCharacteristic);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                break;

            case SEND_WRITE_CLOCK_TIME_REQUEST:
                // The clock template is copied into the 8-byte buffer, filled in by
                // setWriteClockData and finished by setCheckSum.
                ByteUtils.copy(bytes, ForaCareBaseController.WRITE_CLOCK_TIME);
                ForaCareBaseController.setWriteClockData(bytes);
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.setCheckSum(bytes));
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, discoveredCustomCharacteristic.getValue());
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
                break;

            case LISTEN_FOR_CLOCK_TIME:
                // A reply from another characteristic, or one shorter than
                // CUSTOM_CONFIGURATION_DATA_LENGTH, leaves the state unchanged.
                if (characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    byte[] value = characteristic.getValue();
                    if (value.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                        return;
                    }

                } else {
                    return;
                }
                // Falls through so that shutoff is sent within this callback.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                Log.info(machineState.getText());
            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.SHUTOFF_PERIPHERAL);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.DONE;
                break;

            case DONE:
                // Falls into default, which does nothing further.
                handleSuccess();

            default:
                break;
        }
    }

    @Override
    void removeProcessStateMachineError() {
        mHandler.removeCallbacks(processStateMachineError);
    }

    @Override
    protected void connectToBluetoothPeripheral(RxBleDevice device) {
        Log.debug("connectToBluetoothPeripheral: connecting");
        // Filters are registered before the GATT connection is opened.
        registerCommonFilters();
        belnovelConnectGatt(device, false);
    }

    @Override
    protected void onCharacteristicChanged(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        // Unlike the reading controller, no READING state is set here.
        stateMachine(device, gatt, characteristic, null, 0);
    }

    @Override
    void onDescriptorWrite(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattDescriptor descriptor, final int status) {
        super.onDescriptorWrite(device, gatt, descriptor, status);
        stateMachine(device, gatt, null, descriptor, status);
    }

    void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        // Captures this call's arguments for the delayed step; the field keeps only the newest
        // runnable.
        processStateMachineError = new Runnable() {
            @Override
            public void run() {
                stateMachine(device, gatt, characteristic, descriptor, status);
            }
        };
        mHandler.postDelayed(processStateMachineError, STATE_MACHINE_HEARTBEAT_MS);
    }
}
