/*
 * Sets the clock of a TrueMetrix glucose meter during scanning through its custom service. After
 * services are found, runStateMachine schedules the first step 20 ms later; each later descriptor
 * write or characteristic change calls stateMachine again, and machineState moves one step per
 * call: enable notifications, send the configuration request, write the current date and time,
 * then report success on the following call. The custom characteristic found at discovery is used
 * by the first step; later steps use whichever characteristic the callback passes in.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.util.ByteUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

class TrueMetrixGlucoseScanningController extends BluetoothScanningController {

    protected enum BelnovelBluetoothBGMTrueMetrixScanningControllerStates {
        CONFIGURING_FOR_SETTING_DATE_TIME_INDICATION("CONFIGURING_FOR_SETTING_DATE_TIME_INDICATION"),
        CONFIGURING_FOR_SETTING_DATE_TIME("CONFIGURING_FOR_SETTING_DATE_TIME"),
        SETTING_DATE_TIME("SETTING_DATE_TIME"),
        DONE("DONE");

        String text;

        BelnovelBluetoothBGMTrueMetrixScanningControllerStates(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }
    }

    /**
     * These three values fit in a byte, which lets them appear directly in the byte arrays written
     * to the device.
     */
    final int CONFIGURATION_REQUEST_OPERATOR = 0x0b;
    final int SET_DATE_TIME_OPERAND = 0x01;
    final int DATE_TIME_OPCODE = 0x07;

    protected static final String TRUE_METRIX_CUSTOM_SERVICE = "00A215BD-9B02-4E5A-9A65-98F1095F4755";
    protected static final String TRUE_METRIX_CUSTOM_CHARACTERISTIC = "448AF2D8-36A2-42A1-86B5-F51207C36760";

    final int NUMBER_OF_GATT_CONNECT_RETRIES_ALLOWED = 2;
    private final long STATE_MACHINE_HEARTBEAT_MS = 20;
    /**
     * Holds the last runnable posted by runStateMachine so removeProcessStateMachineError can
     * cancel it.
     */
    private Runnable processStateMachineError;

    BelnovelBluetoothBGMTrueMetrixScanningControllerStates machineState = BelnovelBluetoothBGMTrueMetrixScanningControllerStates.CONFIGURING_FOR_SETTING_DATE_TIME_INDICATION;
    BluetoothGattCharacteristic discoveredCustomCharacteristic;

    TrueMetrixGlucoseScanningController() {
        // Replaces the inherited retry count with 2 for this meter.
        numberOfGattConnectRetriesAllowed = NUMBER_OF_GATT_CONNECT_RETRIES_ALLOWED;
    }

    @Override
    protected void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status) {
        discoveredCustomCharacteristic = findCharacteristic(gatt, TRUE_METRIX_CUSTOM_SERVICE, TRUE_METRIX_CUSTOM_CHARACTERISTIC);
        // The first step runs on mHandler after STATE_MACHINE_HEARTBEAT_MS rather than inside the
        // discovery callback.
        runStateMachine(device, gatt, discoveredCustomCharacteristic, null, status);
    }

    void stateMachine(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic customCharacteristic, BluetoothGattDescriptor descriptor, int status) {
        Log.info(machineState.getText());
        switch (machineState) {
            case CONFIGURING_FOR_SETTING_DATE_TIME_INDICATION:
                // Only notifications are set up here; the next step waits for the next callback to
                // call stateMachine.
                setupNotification(device, gatt, customCharacteristic);
                machineState = BelnovelBluetoothBGMTrueMetrixScanningControllerStates.CONFIGURING_FOR_SETTING_DATE_TIME;
                break;
            case CONFIGURING_FOR_SETTING_DATE_TIME:
                // Writes the operator then the operand; the next callback writes the time.
                customCharacteristic.setValue(new byte[]{CONFIGURATION_REQUEST_OPERATOR, SET_DATE_TIME_OPERAND});
                writeCharacteristic(device, gatt, customCharacteristic, customCharacteristic.getValue());
                machineState = BelnovelBluetoothBGMTrueMetrixScanningControllerStates.SETTING_DATE_TIME;
                break;
            case SETTING_DATE_TIME:
                configureTimeInCharacteristic(customCharacteristic);
                writeCharacteristic(device, gatt, customCharacteristic, customCharacteristic.getValue());
                machineState = BelnovelBluetoothBGMTrueMetrixScanningControllerStates.DONE;
                break;
            // Reached on the call after the time write, so success is only reported once another
            // callback arrives.
            case DONE:
                handleSuccess();
                break;
        }
    }

    private BluetoothGattCharacteristic configureTimeInCharacteristic(BluetoothGattCharacteristic characteristic) {
        Calendar calendar = new GregorianCalendar();

        // Seven bytes: opcode, then year, month, day, hour, minute and second in local time. A
        // four-digit year keeps only its last two digits, and Calendar.MONTH counts from zero,
        // hence the plus one.
        byte[] data = new byte[]{
                DATE_TIME_OPCODE,
                (byte) (calendar.get(Calendar.YEAR) % 100), // Year characteristic
                (byte) (calendar.get(Calendar.MONTH) + 1), // Month
                (byte) calendar.get(Calendar.DAY_OF_MONTH), // Date
                (byte) calendar.get(Calendar.HOUR_OF_DAY), // Hour
                (byte) calendar.get(Calendar.MINUTE), // Minute
                (byte) calendar.get(Calendar.SECOND) // Second
        };
        characteristic.setValue(data);

        Log.info("Wrote time characteristic: " + ByteUtils.toHex(data));

        return characteristic;
    }

    @Override
    void removeProcessStateMachineError() {
        mHandler.removeCallbacks(processStateMachineError);
    }

    @Override
    void pairingRequestHandler(Intent intent) {
        // No pairing step is taken for this meter; the request is only logged.
        Log.debug("PairReceiver, ACTION_PAIRING_REQUEST: no action taken");
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        setState(BluetoothController.ControllerState.READING);
        stateMachine(device, gatt, characteristic, null, 0);
    }

    @Override
    void onDescriptorWrite(RxBleDevice device, RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(device, gatt, descriptor, status);
        // Passes the characteristic the descriptor belongs to, so the write steps target it.
        stateMachine(device, gatt, descriptor.getCharacteristic(), descriptor, status);
    }

    void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        // Arguments are captured for the delayed call; each call replaces the stored runnable, so
        // only the latest can be removed.
        processStateMachineError = new Runnable() {
            @Override
            public void run() {
                stateMachine(device, gatt, characteristic, descriptor, status);
            }
        };
        mHandler.postDelayed(processStateMachineError, STATE_MACHINE_HEARTBEAT_MS);
    }
}
