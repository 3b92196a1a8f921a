/*
 * Runs one glucose download from a meter as a chain of finite-state-machine states, each paired
 * with a Runnable action. After service discovery it reads the serial number and turns on context,
 * measurement and RACP updates. It then asks for the latest record, uses that record's sequence
 * number to request a window of earlier records, and submits the collected readings. Incoming
 * characteristic values pass through mapRawEventForCharacteristic, which parses them into
 * currentGlucoseReadings and turns them into FSM events. The state is shared through
 * lastSequenceNumber, currentGlucoseReadings, records and serialNumberString, so the states must
 * run in the order setupFSM wires them.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.SparseArray;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.util.DateFormats;
import com.belnovel.mobile.record.Diabetes;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * A BLEReadingController implementation for reading glucose data from Bluetooth Low Energy glucose meters.
 */
class BLEGlucoseReadingController extends BLEReadingController
{

    /**
     * State names used by setupFSM's transitions. FSM_EVENT_RACP_NOTIFY is also what
     * mapRawEventForCharacteristic returns for any change on 2A52, so both places depend on this
     * one string.
     */
    protected static final String FSM_STATE_REQUESTING_SERIAL_NUMBER = "stateRequestingSerialNumber";
    protected static final String FSM_STATE_READING_SERIAL_NUMBER = "stateReadingSerialNumber";
    protected static final String FSM_STATE_REQUEST_NOTIFY_RACP = "stateRequestNotifyRecordAccessControlPoint";
    protected static final String FSM_STATE_REQUEST_NOTIFY_MEASUREMENT = "stateRequestNotifyMeasurement";
    protected static final String FSM_STATE_REQUEST_NOTIFY_MEASUREMENT_CONTEXT = "stateRequestNotifyMeasurementContext";
    protected static final String FSM_STATE_READING_FIRST_RECORD = "stateReadingFirstRecord";
    protected static final String FSM_STATE_READING_OTHER_RECORDS = "stateReadingOtherRecords";
    protected static final String FSM_EVENT_RACP_NOTIFY = "eventRACPNotify";

    /**
     * Cap on how many records before the latest one REQUEST_OTHER_RECORDS asks for. Because the
     * request is "greater than or equal", the meter can send this many plus the latest one, 20 in
     * all.
     */
    protected static final int NUMBER_OF_RECORDS_TO_RETRIEVE = 19;
    /**
     * Keyed by sequence number, so a measurement and its context that arrive in separate
     * notifications merge into one reading. reset replaces the array with an empty one.
     */
    protected SparseArray<BLEStandard.Glucose.GlucoseReading> currentGlucoseReadings = new SparseArray<>();

    /**
     * Set by REQUEST_OTHER_RECORDS to the size of the window it asks for. It starts at
     * Integer.MAX_VALUE, and reset puts it back there.
     */
    protected int requestedRecordCount = Integer.MAX_VALUE;
    /**
     * Holds the sequence number from the most recent measurement or context notification, or -1 if
     * that parse failed. REQUEST_OTHER_RECORDS builds its window from it, so it must hold the
     * latest record's number when the first RACP notify arrives.
     */
    protected int lastSequenceNumber = 0;




    /**
     * Action of the serial-number request state. It reads 180A/2A25, and the transition on
     * eventCharacteristicReadSuccess then leads to READ_SERIAL_NUMBER.
     */
    protected final Runnable REQUEST_SERIAL_NUMBER = new Runnable()
    {
        @Override
        public void run()
        {
            Log.log("BLEGlucoseReadingController -- Requesting serial number");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, "180A", "2A25");
            readCharacteristic(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };


    /**
     * Turns on notifications for 2A34 in the peripheral's reading service. setupNotification
     * signals success through onDescriptorWrite, which lets the FSM move on to the measurement
     * subscription.
     */
    protected final Runnable REQUEST_NOTIFY_CONTEXT = new Runnable()
    {
        @Override
        public void run()
        {
            Log.log("BLEGlucoseReadingController -- Requesting notify context");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), "2A34");
            setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    /**
     * Works like REQUEST_NOTIFY_CONTEXT but for 2A18, whose values mapRawEventForCharacteristic
     * parses as measurements.
     */
    protected final Runnable REQUEST_NOTIFY_MEASUREMENT = new Runnable() {
        @Override
        public void run()
        {
            Log.log("BLEGlucoseReadingController -- Requesting notify measurement");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), "2A18");
            setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    /**
     * Writes the latest-record command to 2A52. If the characteristic is missing, it posts a write
     * failure so the FSM moves to stateReadingFail instead of waiting for a reply that cannot
     * come.
     */
    protected final Runnable REQUEST_LAST_RECORD = new Runnable()
    {
        @Override
        public void run()
        {
            Log.log("BLEGlucoseReadingController -- Requesting last record");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), "2A52");
            if (characteristic != null)
                writeCharacteristic(bluetoothDevice, bluetoothGatt, characteristic, BLEStandard.Glucose.RecordAccessControlPoint.getLatestRecordCommand());
            else
                mFSM.postEvent("eventCharacteristicWriteFail");
        }
    };

    protected final Runnable READING_FAIL = new Runnable()
    {
        @Override
        public void run()
        {
            Log.log("BLEGlucoseReadingController -- Reading fail");
            fail();
        }
    };

    /**
     * Stores the readings before calling handleSuccess, so records is already filled when success
     * is reported.
     */
    protected final Runnable SUBMIT_RECORDS = new Runnable()
    {
        @Override
        public void run()
        {
            Log.log("BLEGlucoseReadingController -- Submit Records");
            storeMeasurements();
            handleSuccess();
        }
    };

    /**
     * Runs after the first RACP notify, when lastSequenceNumber holds the latest record's number.
     * It asks for that record and up to NUMBER_OF_RECORDS_TO_RETRIEVE before it.
     */
    protected final Runnable REQUEST_OTHER_RECORDS = new Runnable()
    {
        @Override
        public void run()
        {
            Log.log("BLEGlucoseReadingController -- Requesting other records");
            // Example: lastSequenceNumber 50 gives min(49, 19) = 19 and firstSequence 31, so
            // records 31 to 50 are requested. A value of 5 gives 4 and firstSequence 1. A value of
            // 1 gives 0 and firstSequence 1.
            requestedRecordCount = Math.min(lastSequenceNumber - 1, NUMBER_OF_RECORDS_TO_RETRIEVE);
            int firstSequence = lastSequenceNumber - requestedRecordCount;
            Log.log("BLEGlucoseReadingController -- Last Sequence number was " + lastSequenceNumber + ". Number of records to retrieve: " + requestedRecordCount);
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), "2A52");

            if (characteristic != null)
            {
                Log.log("BLEGlucoseReadingController -- Request records greater than or equal to " + firstSequence);
                // Empties records before the bulk request. currentGlucoseReadings is kept, so the
                // latest reading stays and any re-sent reading overwrites its own key.
                records.clear();
                writeCharacteristic(bluetoothDevice, bluetoothGatt, characteristic, BLEStandard.Glucose.RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(firstSequence));
            }
        }
    };

    /**
     * Turns on indications for 2A52. Those values come back as FSM_EVENT_RACP_NOTIFY, which both
     * reading states use as their signal to finish.
     */
    protected Runnable REQUEST_RACP_COMMAND = new Runnable()
    {
        @Override
        public void run()
        {
            Log.log("BLEGlucoseReadingController -- Requesting Record Access Control Point");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), "2A52");
            setupIndication(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };



    /**
     * Built by appending in READ_SERIAL_NUMBER, so reset has to empty it before another session.
     * It becomes part of every activity ID in storeMeasurement.
     */
    private String serialNumberString = "";
    /**
     * Runs after the serial-number read. If the characteristic or its value is null, the code
     * throws inside the try, and the catch turns that into eventCharacteristicReadFail.
     */
    protected final Runnable READ_SERIAL_NUMBER = new Runnable()
    {
        @Override
        public void run()
        {

            Log.log("BLEGlucoseReadingController -- Reading serial number");
            try
            {
                byte[] rawData = bluetoothGattCharacteristic.getValue();
                for (byte val : rawData)
                {
                    // Each byte is cast to one char in order, so the string has the same length
                    // and order as the raw value.
                    serialNumberString += (char)val;
                }
                Log.log("BLEGlucoseReadingController -- Serial number found! " + serialNumberString);
                mFSM.postEvent("eventCharacteristicReadSuccess");

            }
            catch(Exception exception)
            {
                Log.log(exception);
                mFSM.postEvent("eventCharacteristicReadFail");
            }
            finally
            {
                // Cleared after both success and failure, so the next state does not start with
                // this value.
                bluetoothGattCharacteristic = null;

            }
        }
    };



    /**
     * Rebuilds the machine from scratch on each call. Every setup state moves forward on its
     * success event and goes to stateReadingFail on failure or on a GATT disconnect. Both end
     * states lead to stateDone when the connection drops.
     */
    @Override
    protected void setupFSM()
    {
        Log.log("BLEGlucoseReadingController -- Setting up FSM");
        mFSM.clear();

        BelnovelFSMState stateServiceDiscovery = new BelnovelFSMState("stateServiceDiscovery", null);
        stateServiceDiscovery.addTransition("eventServicesDiscovered", FSM_STATE_REQUESTING_SERIAL_NUMBER);
        stateServiceDiscovery.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateServiceDiscovery);
        // Starts in discovery, which has no action and waits for eventServicesDiscovered.
        mFSM.setCurrentState("stateServiceDiscovery");

        BelnovelFSMState stateRequestingSerialNumber = new BelnovelFSMState(FSM_STATE_REQUESTING_SERIAL_NUMBER, REQUEST_SERIAL_NUMBER);
        stateRequestingSerialNumber.addTransition("eventCharacteristicReadSuccess", FSM_STATE_READING_SERIAL_NUMBER);
        stateRequestingSerialNumber.addTransition("eventCharacteristicReadFail", "stateReadingFail");
        stateRequestingSerialNumber.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateRequestingSerialNumber);

        BelnovelFSMState stateReadingSerialNumber = new BelnovelFSMState(FSM_STATE_READING_SERIAL_NUMBER, READ_SERIAL_NUMBER);
        stateReadingSerialNumber.addTransition("eventCharacteristicReadSuccess", FSM_STATE_REQUEST_NOTIFY_MEASUREMENT_CONTEXT);
        stateReadingSerialNumber.addTransition("eventCharacteristicReadFail", "stateReadingFail");
        stateReadingSerialNumber.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateReadingSerialNumber);

        BelnovelFSMState stateRequestNotifyMeasurementContext = new BelnovelFSMState(FSM_STATE_REQUEST_NOTIFY_MEASUREMENT_CONTEXT, REQUEST_NOTIFY_CONTEXT);
        stateRequestNotifyMeasurementContext.addTransition("eventDescriptorWriteSuccess", FSM_STATE_REQUEST_NOTIFY_MEASUREMENT);
        stateRequestNotifyMeasurementContext.addTransition("eventDescriptorWriteFail", "stateReadingFail");
        stateRequestNotifyMeasurementContext.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateRequestNotifyMeasurementContext);

        BelnovelFSMState stateRequestNotifyMeasurement = new BelnovelFSMState(FSM_STATE_REQUEST_NOTIFY_MEASUREMENT, REQUEST_NOTIFY_MEASUREMENT);
        stateRequestNotifyMeasurement.addTransition("eventDescriptorWriteSuccess", FSM_STATE_REQUEST_NOTIFY_RACP);
        stateRequestNotifyMeasurement.addTransition("eventDescriptorWriteFail", "stateReadingFail");
        stateRequestNotifyMeasurement.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateRequestNotifyMeasurement);

        BelnovelFSMState stateRequestNotifyRACP = new BelnovelFSMState(FSM_STATE_REQUEST_NOTIFY_RACP, REQUEST_RACP_COMMAND);
        stateRequestNotifyRACP.addTransition("eventDescriptorWriteSuccess", FSM_STATE_READING_FIRST_RECORD);
        stateRequestNotifyRACP.addTransition("eventDescriptorWriteFail", "stateReadingFail");
        stateRequestNotifyRACP.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateRequestNotifyRACP);

        // Ignores data changes, write acknowledgements and record events, so the only ways out are
        // the RACP notify, a write failure or a disconnect. Measurement notifications still update
        // lastSequenceNumber on the way through mapRawEventForCharacteristic.
        BelnovelFSMState stateReadingFirstRecord = new BelnovelFSMState(FSM_STATE_READING_FIRST_RECORD, REQUEST_LAST_RECORD);
        stateReadingFirstRecord.addIgnoreEvent("eventCharacteristicChanged");
        stateReadingFirstRecord.addIgnoreEvent("eventCharacteristicWriteSuccess");
        stateReadingFirstRecord.addIgnoreEvent("eventRecordReceived");
        stateReadingFirstRecord.addTransition(FSM_EVENT_RACP_NOTIFY, FSM_STATE_READING_OTHER_RECORDS);
        stateReadingFirstRecord.addTransition("eventCharacteristicWriteFail", "stateReadingFail");
        stateReadingFirstRecord.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateReadingFirstRecord);

        // Uses the same ignore list as the first-record state. The second RACP notify ends the
        // download and moves to the success state.
        BelnovelFSMState stateReadingOtherRecords = new BelnovelFSMState(FSM_STATE_READING_OTHER_RECORDS, REQUEST_OTHER_RECORDS);
        stateReadingOtherRecords.addIgnoreEvent("eventCharacteristicChanged");
        stateReadingOtherRecords.addIgnoreEvent("eventCharacteristicWriteSuccess");
        stateReadingOtherRecords.addIgnoreEvent("eventRecordReceived");
        stateReadingOtherRecords.addTransition(FSM_EVENT_RACP_NOTIFY, "stateReadingSuccess");
        stateReadingOtherRecords.addTransition("eventCharacteristicWriteFail", "stateReadingFail");
        stateReadingOtherRecords.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateReadingOtherRecords);

        // Submits records as soon as it is entered. It only reacts to the disconnect that follows.
        BelnovelFSMState stateReadingSuccess = new BelnovelFSMState("stateReadingSuccess", SUBMIT_RECORDS);
        stateReadingSuccess.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(stateReadingSuccess);

        BelnovelFSMState stateReadingFail = new BelnovelFSMState("stateReadingFail", READING_FAIL);
        stateReadingFail.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(stateReadingFail);

        // Final state. It ignores repeated disconnects so a late event does not reach a state
        // without a transition for it.
        BelnovelFSMState stateDone = new BelnovelFSMState("stateDone", null);
        stateDone.addIgnoreEvent("eventGattDisconnect");
        mFSM.addState(stateDone);
    }


    /**
     * Subscribes to a characteristic's notifications and keeps the subscription in
     * clientSubscriptions. Each received value is translated by mapRawEventForCharacteristic and
     * posted to the FSM, and errors go to handleThrowable.
     */
    @Override
    void setupNotification(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic)
    {
        clientSubscriptions.add(setupRxNotification(device, gatt, characteristic)
                .doOnNext(new Action1<Observable<byte[]>>()
                {
                    @Override
                    public void call(final Observable<byte[]> notificationEnabled)
                    {
                        // Fires once the subscription is in place and runs the normal
                        // descriptor-write path as if the 2902 write had succeeded with status 0.
                        // Without it, the setup states would not get the event they wait for to
                        // advance.
                        onDescriptorWrite(device, gatt, characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid()), 0);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>()
                {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> data)
                    {
                        return data;
                    }
                })
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        mFSM.postEvent(mapRawEventForCharacteristic("eventCharacteristicChanged", characteristic, bytes));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable data) {
                        handleThrowable(data);
                    }
                }));
    }

    /**
     * Same pipeline as setupNotification, built on setupRxIndication. REQUEST_RACP_COMMAND uses it
     * for 2A52.
     */
    @Override
    void setupIndication(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic)
    {
        clientSubscriptions.add(setupRxIndication(device, gatt, characteristic)
                    .doOnNext(new Action1<Observable<byte[]>>()
                    {
                        @Override
                        public void call(final Observable<byte[]> notificationEnabled)
                        {
                            onDescriptorWrite(device, gatt, characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid()), 0);
                        }
                    })
                    .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>()
                    {
                        @Override
                        public Observable<byte[]> call(Observable<byte[]> data)
                        {
                            return data;
                        }
                    })
                    .subscribe(new Action1<byte[]>() {
                        @Override
                        public void call(byte[] bytes) {
                            mFSM.postEvent(mapRawEventForCharacteristic("eventCharacteristicChanged", characteristic, bytes));
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable data) {
                            handleThrowable(data);
                        }
                    }));
    }





    /**
     * Turns a raw event into the event the FSM should see. Along the way it stores measurement
     * data (2A18) and context data (2A34) in currentGlucoseReadings by sequence number. Any 2A52
     * change becomes FSM_EVENT_RACP_NOTIFY.
     */
    protected String mapRawEventForCharacteristic(String rawEvent, BluetoothGattCharacteristic characteristic, byte[] rawData)
    {
        Log.log("BLEGlucoseReadingController -- mapping event: " + rawEvent);
        int sequenceNumber = 0;
        switch (rawEvent)
        {
            case "eventCharacteristicChanged":
                if (characteristic != null)
                {
                    String characteristicUUID = characteristic.getUuid().toString().toUpperCase();
                    if (compareUuid(characteristicUUID, "2A18"))
                    {
                        Log.log("BLEGlucoseReadingController -- Measurement data found!");
                        // If the sequence number parses to -1, nothing is stored. Since -1 is not
                        // 0, the raw event is returned unchanged, and the reading states ignore
                        // it.
                        sequenceNumber = BLEStandard.Glucose.Measurement.parseSequenceNumber(rawData);
                        lastSequenceNumber = sequenceNumber;
                        if (sequenceNumber > -1)
                        {
                            BLEStandard.Glucose.GlucoseReading reading = currentGlucoseReadings.get(sequenceNumber);
                            if (reading == null)
                                reading = new BLEStandard.Glucose.GlucoseReading();

                            BLEStandard.Glucose.Measurement measurement = new BLEStandard.Glucose.Measurement();
                            BLEStandard.Glucose.Measurement.parse(rawData, measurement);
                            reading.measurement = measurement;
                            // The key comes from parseSequenceNumber, but the reading's own
                            // sequenceNumber comes from the full parse. storeMeasurement uses the
                            // latter in the activity ID.
                            reading.sequenceNumber = measurement.sequenceNumber;
                            currentGlucoseReadings.put(sequenceNumber, reading);
                        }
                    }
                    else if (compareUuid(characteristicUUID, "2A34"))
                    {
                        Log.log("BLEGlucoseReadingController -- Context data found!");
                        sequenceNumber = BLEStandard.Glucose.Measurement.parseSequenceNumber(rawData);
                        lastSequenceNumber = sequenceNumber;
                        if (sequenceNumber > -1)
                        {
                            BLEStandard.Glucose.GlucoseReading reading = currentGlucoseReadings.get(sequenceNumber);
                            if (reading == null)
                                reading = new BLEStandard.Glucose.GlucoseReading();

                            BLEStandard.Glucose.MeasurementContext context = new BLEStandard.Glucose.MeasurementContext();
                            BLEStandard.Glucose.MeasurementContext.parse(rawData, context);
                            reading.context = context;
                            currentGlucoseReadings.put(sequenceNumber, reading);
                        }
                    }
                    else if (compareUuid(characteristicUUID, "2A52"))
                    {
                        // Returns before the zero check below, so a control-point reply never
                        // counts as missing record data.
                        return FSM_EVENT_RACP_NOTIFY;
                    }
                    else
                    {
                        Log.log("BLEGlucoseReadingController -- Other data found...");
                    }

                    Log.log("BLEGlucoseReadingController -- Last Sequence Number: " + sequenceNumber);
                    // A sequence number of 0 is turned into a write failure, which sends both
                    // reading states to stateReadingFail. A value from any other characteristic
                    // also leaves sequenceNumber at 0 and takes this path.
                    if (sequenceNumber == 0)
                        return "eventCharacteristicWriteFail"; //no record data was received
                }
                break;

        }
        return rawEvent;
    }

    /**
     * Clears the per-session data: records, readings, the request window size and the serial
     * number string.
     */
    @Override
    protected void reset()
    {
        records.clear();
        currentGlucoseReadings = new SparseArray<>();
        requestedRecordCount = Integer.MAX_VALUE;
        serialNumberString = "";
    }






    /**
     * Goes through the SparseArray by index, so readings are stored in ascending sequence-number
     * order, and null entries are skipped.
     */
    protected void storeMeasurements()
    {
        for (int i = 0; i < currentGlucoseReadings.size(); i++)
        {
            BLEStandard.Glucose.GlucoseReading reading = currentGlucoseReadings.valueAt(i);
            if (reading != null)
            {
                storeMeasurement(reading);
            }
        }
    }

    /**
     * Converts one reading into a Diabetes record. The activity ID joins the peripheral name,
     * serial number, formatted measurement date and sequence number with underscores, for example
     * name_serial_timestamp_50.
     */
    protected synchronized void storeMeasurement(BLEStandard.Glucose.GlucoseReading reading)
    {
        Log.log("BLEGlucoseReadingController -- Storing measurement");
        Diabetes diabetesRecord = reading.toRecord(getBluetoothPeripheral());
        diabetesRecord.setActivityID(bluetoothPeripheral.getName() + "_" + serialNumberString + "_" + DateFormats.timestampFormat().format(reading.measurement.date) + "_" + reading.sequenceNumber);
        records.add(diabetesRecord);
    }
}
