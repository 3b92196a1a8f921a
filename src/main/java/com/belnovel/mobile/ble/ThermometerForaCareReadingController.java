/*
 * Reads one temperature from a ForaCare-style thermometer, then uses the device's custom
 * characteristic to fetch the meter clock and switch the peripheral off, keeping the reading only
 * if it is recent enough. Each GATT callback, whether a descriptor write or a characteristic
 * change, calls stateMachine once, and machineState, held across calls, decides what that call
 * does; some states fall through into the next, so one callback can do two steps. The reading time
 * comes from the measurement bytes and the clock time from the custom reply, and the DONE step
 * compares the two before adding a Biometrics record and reporting success.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

import java.util.UUID;

class ThermometerForaCareReadingController extends ThermometerReadingController {

    /**
     * Minimum measurement length accepted in LISTEN_FOR_READING; shorter notifications are left
     * for a later call.
     */
    private final int VALID_DATA_LENGTH = 13;
    /**
     * Meter clock taken from the custom reply in LISTEN_FOR_CLOCK_TIME and compared with
     * readingTimeMs in DONE.
     */
    private long clockTimeMs;
    private long readingTimeMs;
    private Runnable processStateMachineError;
    private final long STATE_MACHINE_HEARTBEAT_MS = 20;
    /**
     * Starts by waiting for a descriptor write, so a measurement is only handled after the 2902
     * descriptor write has been seen.
     */
    ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING_NOTIFICATION_RECEIVED;
    BluetoothGattCharacteristic discoveredCustomCharacteristic;


    @Override
    void temperatureReadingFromData(BluetoothGattCharacteristic characteristic) {
        super.temperatureReadingFromData(characteristic);
        byte[] value = characteristic.getValue();
        // The superclass sets temperature first; the timestamp is then read from the same bytes at
        // TEMPERATURE_DATETIME_OFFSET.
        readingTimeMs = ForaCareBaseController.calculateReadingTimeMs(value, ForaCareBaseController.TEMPERATURE_DATETIME_OFFSET);
    }

    void stateMachine(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status) {
        byte[] value;

        Log.info(machineState.getText());
        switch (machineState) {
            case LISTEN_FOR_READING_NOTIFICATION_RECEIVED:
                if (descriptor != null) {
                    UUID descriptorUuid = descriptor.getUuid();
                    // 2902 is the standard Client Characteristic Configuration descriptor; any
                    // other descriptor leaves the state unchanged.
                    if (compareUuid(descriptorUuid.toString().toUpperCase(), "2902")) {
                        machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING;
                    }
                }
                // We haven't finished processing the received descriptor yet so do not process any
                // characteristics we have received
                return;
            case LISTEN_FOR_READING:

                if (characteristic != null) {
                    UUID characteristicUuid = characteristic.getUuid();
                    if (compareUuid(characteristicUuid.toString().toUpperCase(), getBluetoothPeripheral().getCharacteristicUUID())) {
                        value = characteristic.getValue();
                        // The zero check keeps only the first reading: once temperature has a
                        // non-zero integer part, later notifications return here.
                        if (value.length >= VALID_DATA_LENGTH && temperature.intValue() == 0) {
                            temperatureReadingFromData(characteristic);
                            machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
                            Log.info(machineState.getText());
                            // Fall through to discover the custom characteristic
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case SEND_CUSTOM_INDICATION_COMMAND:
                // The custom characteristic is located here and kept in a field, because the next
                // two write states use it on later calls.
                discoveredCustomCharacteristic = findCharacteristic(gatt, ForaCareBaseController.FORACARE_CUSTOM_SERVICE, ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC);
                writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, discoveredCustomCharacteristic);
                // Returns, so the clock request is only written on the next stateMachine call.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_CLOCK_TIME_REQUEST;
                return;
            case SEND_READ_CLOCK_TIME_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_CLOCK_TIME);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.READ_CLOCK_TIME);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
                return;
            case LISTEN_FOR_CLOCK_TIME:
                if (characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    value = characteristic.getValue();
                    // Replies shorter than CUSTOM_CONFIGURATION_DATA_LENGTH leave the state
                    // unchanged, so a later notification is checked again.
                    if (value.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                        // Still building the packet, not finished yet so just try again next time
                        return;
                    }
                    clockTimeMs = ForaCareBaseController.calculateClockTimeMs(value);
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                    Log.info(machineState.getText());
                    // Fall through
                } else {
                    // The service we are currently talking to has not yet sent the correct data
                    return;
                }
            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.SHUTOFF_PERIPHERAL);
                // Returns here; the age check and success report in DONE run on the next
                // stateMachine call.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.DONE;
                return;
            case DONE:
                // Example: with a clock of 900000 ms and a reading at 300000 ms the age is 600000
                // ms; if that exceeds MAX_AGE_FOR_GOOD_READING_MS, NoReading is reported and no
                // record is added.
                if (clockTimeMs - readingTimeMs > ForaCareBaseController.MAX_AGE_FOR_GOOD_READING_MS) {
                    handleError(BluetoothPeripheralController.BluetoothError.NoReading);
                    return;
                } else {
                    Biometrics newRecord = new Biometrics(bluetoothPeripheral);
                    newRecord.setTemperature(temperature);
                    records.add(newRecord);
                }
                // Finish up with any necessary steps now all the records have been collected
                handleSuccess();
        }
    }

    @Override
    void removeProcessStateMachineError() {
        // Removes only the runnable last stored by runStateMachine; earlier ones, if still
        // pending, are not affected.
        mHandler.removeCallbacks(processStateMachineError);
    }

    @Override
    void onDescriptorWrite(RxBleDevice device, RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(device, gatt, descriptor, status);
        // Descriptor writes drive the state machine with no characteristic, which is what
        // LISTEN_FOR_READING_NOTIFICATION_RECEIVED expects.
        stateMachine(device, gatt, null, descriptor, status);
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        // Marks the controller as reading before the notification is handed to stateMachine.
        setState(BluetoothController.ControllerState.READING);
        stateMachine(device, gatt, characteristic, null, 0);
    }

    void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        Log.info("Calling runStateMachine");
        // Arguments are captured so the delayed call sees the same values; the field keeps the
        // runnable so removeProcessStateMachineError can cancel it before it runs.
        processStateMachineError = new Runnable() {
            @Override
            public void run() {
                stateMachine(device, gatt, characteristic, descriptor, status);
            }
        };
        mHandler.postDelayed(processStateMachineError, STATE_MACHINE_HEARTBEAT_MS);
    }
}
