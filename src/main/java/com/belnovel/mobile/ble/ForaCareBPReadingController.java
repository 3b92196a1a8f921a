/*
 * Drives one blood pressure reading through a state machine kept in machineState, which moves
 * forward on each descriptor-write and characteristic-change callback. After the notification
 * descriptor is written, it waits for a long enough measurement and parses it with its time stamp.
 * It then enables indications on the custom characteristic and asks for the device clock. Finally
 * it sends shutoff and either submits the record or reports NoReading. Some cases have no break,
 * so a single callback can run several steps.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

class ForaCareBPReadingController extends BloodPressureReadingController {

    /**
     * This is the minimum notification length taken as a reading, and it covers the date bytes at
     * offsets 7 to 12.
     */
    private final int VALID_DATA_LENGTH = 16;
    ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING_NOTIFICATION_RECEIVED;
    /**
     * Measurement time parsed from the reading, which DONE compares with clockTimeMs.
     */
    private long readingTimeMs;
    /**
     * Device clock decoded from the clock response, in milliseconds on the same basis as
     * readingTimeMs.
     */
    private long clockTimeMs;
    /**
     * Holds the last runnable posted by runStateMachine, so that it can be cancelled.
     */
    private Runnable processStateMachineError;
    private final long STATE_MACHINE_HEARTBEAT_MS = 20;
    private final int FORACARE_BP_DELAY_BEFORE_CALLING_CONNECTGATT_BASELINE_MS = 2500;
    /**
     * Set in SEND_CUSTOM_INDICATION_COMMAND and reused for both the clock request write and the
     * shutoff write.
     */
    BluetoothGattCharacteristic discoveredCustomCharacteristic;

    ForaCareBPReadingController() {
        super();
        // Replaces the inherited connect delay with 2500 ms for this device.
        delayBeforeCallingConnectGatt = FORACARE_BP_DELAY_BEFORE_CALLING_CONNECTGATT_BASELINE_MS;
    }

    @Override
    void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        // Marks the controller as reading before the step runs, even when the step then ignores
        // the notification.
        setState(BluetoothController.ControllerState.READING);
        stateMachine(device, gatt, characteristic, null, 0);
    }

    @Override
    void bloodPressureReadingFromData(BluetoothGattCharacteristic characteristic) {
        super.bloodPressureReadingFromData(characteristic);
        // The base parser runs first, and the time stamp is then read from the same bytes starting
        // at offset 7.
        readingTimeMs = ForaCareBaseController.calculateReadingTimeMs(characteristic.getValue(), ForaCareBaseController.BLOOD_PRESSURE_DATE_OFFSET);
    }

    void stateMachine(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status) {
        Log.info(machineState.getText());

        switch (machineState) {

            case LISTEN_FOR_READING_NOTIFICATION_RECEIVED:
                // Only a write to the client configuration descriptor, short UUID 2902, moves the
                // machine on to waiting for the reading.
                if (descriptor != null && compareUuid(descriptor.getUuid().toString().toUpperCase(), "2902")) {
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING;
                }
                break;

            case LISTEN_FOR_READING:
                // A notification is accepted only if it comes from the peripheral's configured
                // characteristic, only if it is long enough, and only while diastolic is still
                // zero, so later notifications cannot replace a parsed reading.
                if (characteristic != null &&
                        compareUuid(characteristic.getUuid().toString().toUpperCase(), getBluetoothPeripheral().getCharacteristicUUID()) &&
                        characteristic.getValue().length >= VALID_DATA_LENGTH &&
                        this.diastolic.intValue() == 0) {
                    bloodPressureReadingFromData(characteristic);
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
                    Log.info(machineState.getText());
                } else {
                    break;
                }

            // This case is reached straight after a reading is parsed, and the next callback then
            // runs the clock request step.
            case SEND_CUSTOM_INDICATION_COMMAND:
                discoveredCustomCharacteristic = findCharacteristic(gatt, ForaCareBaseController.FORACARE_CUSTOM_SERVICE, ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC);
                writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, discoveredCustomCharacteristic);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_CLOCK_TIME_REQUEST;
                break;

            case SEND_READ_CLOCK_TIME_REQUEST:
                byte[] readClockTimeValue = ForaCareBaseController.READ_CLOCK_TIME;
                discoveredCustomCharacteristic.setValue(readClockTimeValue);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, readClockTimeValue);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
                break;

            case LISTEN_FOR_CLOCK_TIME:
                if (characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    byte[] readClockTimeResponse = characteristic.getValue();
                    // Responses shorter than the 8-byte frame are ignored, and the step waits for
                    // another notification.
                    if (readClockTimeResponse.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) break;
                    clockTimeMs = ForaCareBaseController.calculateClockTimeMs(readClockTimeResponse);
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                    Log.info(machineState.getText());
                } else {
                    break;
                }

            // This case is reached by falling through from a valid clock response, and after
            // sending shutoff it falls into DONE in the same call.
            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                byte[] shutoffValue = ForaCareBaseController.SHUTOFF_PERIPHERAL;
                discoveredCustomCharacteristic.setValue(shutoffValue);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, shutoffValue);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.DONE;

            case DONE:
                // A reading more than 60 s older than the device clock is rejected: a reading at
                // 10:00 with the clock at 10:02 gives 120000 > 60000, which reports NoReading,
                // while exactly 60000 still submits.
                if (clockTimeMs - readingTimeMs > ForaCareBaseController.MAX_AGE_FOR_GOOD_READING_MS) {
                    this.handleError(BluetoothPeripheralController.BluetoothError.NoReading);
                } else {
                    writeRecordAndSubmit();
                }
                break;

            default:
                break;
        }
    }

    void writeRecordAndSubmit() {
        writeBloodPressureRecordAndSubmit();
    }

    @Override
    void removeProcessStateMachineError() {
        // This cancels only the runnable stored by the latest runStateMachine call.
        mHandler.removeCallbacks(processStateMachineError);
    }

    @Override
    void onDescriptorWrite(RxBleDevice device, RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(device, gatt, descriptor, status);
        stateMachine(device, gatt, null, descriptor, status);
    }

    void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        processStateMachineError = new Runnable() {
            @Override
            public void run() {
                stateMachine(device, gatt, characteristic, descriptor, status);
            }
        };
        // Runs the step 20 ms later on the handler, using the arguments captured when it was
        // posted.
        mHandler.postDelayed(processStateMachineError, STATE_MACHINE_HEARTBEAT_MS);
    }
}
