/*
 * Reads stored blood glucose results from a meter over GATT by driving a state machine through the
 * meter's custom characteristic, and turns each result into a Diabetes record.
 * onServicesDiscovered locates that characteristic and schedules the first step. After that,
 * onDescriptorWrite and onCharacteristicChanged pass each GATT event into stateMachine, and
 * runStateMachine re-enters it from mHandler after a short delay. The sequence enables
 * indications, sends a clock write, reads the serial number in two halves and reads the record
 * count. Then, for each chosen record, it requests the date and time followed by the glucose
 * value, and it finishes with a shutoff command. Fields such as serialNumberString, sequenceNumber
 * and measurementDateTime carry data from one call to the next, so the steps must run in this
 * order.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.util.ByteUtils;
import com.belnovel.util.DateFormats;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds the state of one read session; machineState starts at SEND_CUSTOM_INDICATION_COMMAND, so
 * the first pass after service discovery enables indications on the custom characteristic.
 */
@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
class ForaCareGlucoseReadingController extends BluetoothReadingController {
    /**
     * Delay that runStateMachine waits before re-entering stateMachine from mHandler.
     */
    private final long STATE_MACHINE_HEARTBEAT_MS = 20;
    /**
     * Caps how many of the newest records are fetched: with 35 stored, reading starts at sequence
     * 15 and ends at 34.
     */
    private final int MAX_NUMBER_OF_RECORDS_TO_RETIEVE = 20;
    /**
     * Current step; SEND states advance it right after writing, while LISTEN states advance it
     * only after a matching reply that is long enough.
     */
    ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;

    /**
     * Last runnable posted by runStateMachine, kept so that removeProcessStateMachineError can
     * cancel it.
     */
    private Runnable processStateMachineError;

    /**
     * Set in onServicesDiscovered; every command is written to it, and LISTEN steps accept only
     * replies whose UUID matches it.
     */
    BluetoothGattCharacteristic discoveredCustomCharacteristic;
    /**
     * Last parsed glucose value; LISTEN_FOR_READING accepts a reading only while this is still
     * zero.
     */
    BigDecimal bloodGlucose = new BigDecimal(0);

    /**
     * Built from two replies of eight hex digits each, so it ends up sixteen characters long and
     * goes into every record's activity ID.
     */
    private String serialNumberString = "";
    /**
     * Set only when createClockCalendar returns a calendar; otherwise the previous record's time
     * carries over to the next record.
     */
    private String measurementDateTimeString;
    private Date measurementDateTime;
    /**
     * Index of the record being requested; it is sent as two bytes, low byte first, and
     * incremented after each glucose reply.
     */
    private int sequenceNumber;
    /**
     * Count reported by the meter; the per-record loop stops when sequenceNumber reaches it.
     */
    private int totalNumberOfRecords;
    /**
     * A raw value of 14 is replaced by BLOOD_GLUCOSE_ABOVE_SCALE in bloodGlucoseReadingFromData.
     */
    final int BLOOD_GLUCOSE_HIGH_READING = 14;
    final int BLOOD_GLUCOSE_ABOVE_SCALE = 999;
    /**
     * Zero also serves as the test for "no reading yet" in LISTEN_FOR_READING.
     */
    final int BLOOD_GLUCOSE_LOW_READING = 0;
    final int BLOOD_GLUCOSE_BELOW_SCALE = 0;
    private final int CUSTOM_CHARACTERISTIC_BLOOD_GLUCOSE_OFFSET = 2;
    /**
     * Minimum length of a notification from the peripheral's own characteristic before
     * LISTEN_FOR_READING parses it.
     */
    private final int VALID_DATA_LENGTH = 13;

    /**
     * Runs one step for the current machineState using the event that triggered the call;
     * characteristic is null for descriptor writes and descriptor is null for notifications. After
     * a LISTEN step validates its reply, it sets the next state and falls through into the
     * matching SEND case, so the next command goes out within the same callback. A reply with the
     * wrong UUID, or shorter than CUSTOM_CONFIGURATION_DATA_LENGTH, returns with the state
     * unchanged, so the step waits for the next event.
     */
    void stateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        Log.info(machineState.getText());
        // Fresh 8-byte command buffer for each call; a command is copied in from a template and
        // then gets sequence bytes and a checksum.
        byte[] bytes = new byte[8];

        switch (machineState) {
            case LISTEN_FOR_READING_NOTIFICATION_RECEIVED:
                // Only a descriptor write that compareUuid matches against 2902 moves on; any
                // other descriptor write leaves the state as it is.
                if (null != descriptor && compareUuid(descriptor.getUuid().toString().toUpperCase(), "2902")) {
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING;
                }
                break;

            case LISTEN_FOR_READING:
                if (null != characteristic) {
                    if (compareUuid(characteristic.getUuid().toString().toUpperCase(), getBluetoothPeripheral().getCharacteristicUUID())) {
                        byte[] value = characteristic.getValue();
                        // Parses only once: the length must be at least VALID_DATA_LENGTH and
                        // bloodGlucose must still be zero, so later notifications are ignored
                        // while a value is held.
                        if (value.length >= VALID_DATA_LENGTH && bloodGlucose.intValue() == BLOOD_GLUCOSE_LOW_READING) {
                            bloodGlucoseReadingFromData(characteristic);
                            // After the first reading, indications are enabled on the custom
                            // characteristic and the state becomes SEND_WRITE_CLOCK_TIME_REQUEST,
                            // which runs on the next call into stateMachine.
                            machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
                            Log.info(machineState.getText());
                            writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, discoveredCustomCharacteristic);
                            machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            case SEND_CUSTOM_INDICATION_COMMAND:
                // The clock request is not sent here; it goes out on the next call into
                // stateMachine, such as one from onDescriptorWrite.
                writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, discoveredCustomCharacteristic);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                break;

            case SEND_WRITE_CLOCK_TIME_REQUEST:
                // The clock-write template is copied, setWriteClockData fills its data bytes, and
                // setCheckSum finishes the frame before it is stored and written.
                ByteUtils.copy(bytes, ForaCareBaseController.WRITE_CLOCK_TIME);
                ForaCareBaseController.setWriteClockData(bytes);
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.setCheckSum(bytes));
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, discoveredCustomCharacteristic.getValue());
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
                break;

            case LISTEN_FOR_CLOCK_TIME:
                // The reply content is not parsed; any custom-characteristic reply of sufficient
                // length lets the sequence move on.
                if (characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    byte[] value = characteristic.getValue();
                    if (value.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                        return;
                    }
                } else {
                    return;
                }
                // Falls through so that the first serial-number request is sent in this same call.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SERIAL_NUMBER0_REQUEST;
                Log.info(machineState.getText());
            case SEND_SERIAL_NUMBER0_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_SERIAL_NUMBER0);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.READ_SERIAL_NUMBER0);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_SERIAL_NUMBER0;
                break;

            case LISTEN_FOR_SERIAL_NUMBER0:
                if (characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    byte[] value = characteristic.getValue();
                    if (value.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                        return;
                    }
                    // Bytes 2 to 5 are printed highest index first: 0x01, 0x02, 0x03, 0x04 at
                    // indexes 2 to 5 give "04030201".
                    serialNumberString += String.format("%02X%02X%02X%02X", value[5], value[4], value[3], value[2]);
                } else {
                    return;
                }
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SERIAL_NUMBER1_REQUEST;
                Log.info(machineState.getText());
            case SEND_SERIAL_NUMBER1_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_SERIAL_NUMBER1);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.READ_SERIAL_NUMBER1);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_SERIAL_NUMBER1;
                break;

            case LISTEN_FOR_SERIAL_NUMBER1:
                if (characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    byte[] value = characteristic.getValue();
                    if (value.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                        return;
                    }
                    // The second half is appended after the first, which completes the
                    // sixteen-digit serial.
                    serialNumberString += String.format("%02X%02X%02X%02X", value[5], value[4], value[3], value[2]);
                } else {
                    return;
                }
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_NUMBER_OF_MEASUREMENTS_REQUEST;
                Log.info(machineState.getText());
            case SEND_NUMBER_OF_MEASUREMENTS_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_NUMBER_OF_MEASUREMENTS);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.READ_NUMBER_OF_MEASUREMENTS);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_NUMBER_OF_MEASUREMENTS;
                break;

            case LISTEN_FOR_NUMBER_OF_MEASUREMENTS:
                if (characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    byte[] value = characteristic.getValue();
                    if (value.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                        return;
                    }
                    // Count is read low byte first from bytes 2 and 3: 0x2C and 0x01 give 44 + 256
                    // = 300.
                    totalNumberOfRecords = (value[2] & 0xff) + (value[3] & 0xff) * 256;

                    // With no records, the machine skips to shutoff through a delayed handler pass
                    // instead of falling through.
                    if (totalNumberOfRecords == 0) {
                        machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                        runStateMachine(device, gatt, characteristic, descriptor, status);
                        break;
                    }
                    // Starts at the newest MAX_NUMBER_OF_RECORDS_TO_RETIEVE records: with 300
                    // stored this gives 280, so records 280 to 299 are read; with 7 stored it
                    // gives 0, so all 7 are read.
                    sequenceNumber = Math.max(0, totalNumberOfRecords - MAX_NUMBER_OF_RECORDS_TO_RETIEVE);
                } else {
                    return;
                }
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_DATE_TIME;
                Log.info(machineState.getText());
            case SEND_READ_MEASUREMENT_DATE_TIME:
                ByteUtils.copy(bytes, ForaCareBaseController.READ_MEASUREMENT_DATE_TIME);
                // Sequence number goes in bytes 2 and 3, low byte first: 280 becomes 0x18, 0x01.
                bytes[2] = (byte) (sequenceNumber & 0xff);
                bytes[3] = (byte) ((sequenceNumber & 0xff00) >> 8);
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.setCheckSum(bytes));
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, discoveredCustomCharacteristic.getValue());
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_MEASUREMENT_DATE_TIME;
                break;

            case LISTEN_FOR_MEASUREMENT_DATE_TIME:
                if (characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    byte[] value = characteristic.getValue();
                    if (value.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                        return;
                    }
                    // If the reply yields no calendar, the date fields keep their earlier values
                    // and that time is reused for this record.
                    Calendar clockCalendar = ForaCareBaseController.createClockCalendar(value);

                    if (clockCalendar != null) {
                        measurementDateTime = clockCalendar.getTime();
                        measurementDateTimeString = DateFormats.timestampFormat().format(measurementDateTime);
                    }
                } else {
                    return;
                }
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_RESULT;
                Log.info(machineState.getText());
            case SEND_READ_MEASUREMENT_RESULT:
                // Same framing as the date/time request, using the glucose template and the same
                // sequence number, so both replies describe one record.
                ByteUtils.copy(bytes, ForaCareBaseController.READ_MEASUREMENT_GLUCOSE);
                bytes[2] = (byte) (sequenceNumber & 0xff);
                bytes[3] = (byte) ((sequenceNumber & 0xff00) >> 8);
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.setCheckSum(bytes));
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, discoveredCustomCharacteristic.getValue());
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_MEASUREMENT_RESULT;
                break;

            case LISTEN_FOR_MEASUREMENT_RESULT:
                if (characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    byte[] value = characteristic.getValue();
                    if (value.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                        return;
                    }

                    // Glucose comes from the reply to the result request; the record is stamped
                    // with the time read just before it.
                    bloodGlucoseReadingFromData(characteristic);
                    Diabetes diabetes = new Diabetes(bluetoothPeripheral);

                    diabetes.setBloodGlucose(this.bloodGlucose);
                    // Activity ID joins the peripheral name, the serial and the formatted
                    // timestamp with underscores.
                    diabetes.setActivityID(bluetoothPeripheral.getName() + "_" + serialNumberString + "_" + measurementDateTimeString);
                    diabetes.setTimestamp(measurementDateTime);
                    records.add(diabetes);
                    // Pre-increment: after record 299 is read with 300 stored, sequenceNumber
                    // becomes 300 and the loop ends.
                    if (++sequenceNumber < totalNumberOfRecords) {
                        machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_DATE_TIME;
                        // The next record is requested from a handler pass after
                        // STATE_MACHINE_HEARTBEAT_MS rather than inside this callback.
                        runStateMachine(device, gatt, characteristic, descriptor, status);
                        break;
                    } else {
                        // Last record read; falls through so that shutoff is sent now.
                        machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                    }
                } else {
                    return;
                }
                Log.info(machineState.getText());
            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.SHUTOFF_PERIPHERAL);
                // Nothing more is written; handleSuccess runs on the next call into stateMachine,
                // whichever event triggers it.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.DONE;
                break;

            case DONE:
                handleSuccess();
                break;

            default:
                break;
        }
    }

    @Override
    void removeProcessStateMachineError() {
        // Cancels only the runnable currently held in processStateMachineError.
        mHandler.removeCallbacks(processStateMachineError);
    }

    @Override
    void onServicesDiscovered(final RxBleDevice device, final RxBleConnection gatt, final int status) {
        // Must be found before any step runs, because every SEND case writes through this
        // characteristic.
        discoveredCustomCharacteristic = findCharacteristic(gatt, ForaCareBaseController.FORACARE_CUSTOM_SERVICE, ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC);

        // The first step runs from the handler with no characteristic and no descriptor.
        runStateMachine(device, gatt, null, null, status);
    }

    @Override
    protected void onCharacteristicChanged(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        // Marks the controller as reading on every notification before the step runs.
        setState(BluetoothController.ControllerState.READING);

        stateMachine(device, gatt, characteristic, null, 0);
    }

    @Override
    void onDescriptorWrite(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattDescriptor descriptor, final int status) {
        // Base handling runs first, and then the state machine sees the descriptor.
        super.onDescriptorWrite(device, gatt, descriptor, status);
        stateMachine(device, gatt, null, descriptor, status);
    }

    void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        // Captures the event arguments so the delayed step sees the same ones; the field is
        // replaced on each call.
        processStateMachineError = new Runnable() {
            @Override
            public void run() {
                stateMachine(device, gatt, characteristic, descriptor, status);
            }
        };
        mHandler.postDelayed(processStateMachineError, STATE_MACHINE_HEARTBEAT_MS);
    }

    /**
     * Reads an unsigned 16-bit value at offset 2 and rounds it to whole units; a raw 14 becomes
     * 999, and any other value passes through unchanged.
     */
    protected void bloodGlucoseReadingFromData(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        bloodGlucose = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 2).setScale(0, BigDecimal.ROUND_HALF_UP);
        if (bloodGlucose.intValue() == BLOOD_GLUCOSE_HIGH_READING) {
            bloodGlucose = new BigDecimal(BLOOD_GLUCOSE_ABOVE_SCALE);
        }
    }
}
