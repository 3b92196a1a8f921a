/*
 * Runs a Bluetooth LE reading session with a Welch Allyn scale by reusing the blood-pressure
 * controller base and replacing its state machine, its measurement parsing and its raw-event
 * mapping. mapRawEventToActualEvent turns GATT callbacks into named events. Those events move the
 * state machine through indication setup, a random-number and verification exchange, a time-offset
 * write and then measurement collection. Parsed weight and timestamp fields feed
 * processMeasurement, which appends Weight records to the shared records list. If the first
 * session ends with no records or only stale ones, a second pass is requested, and the next
 * disconnect restarts the operation with a shorter connection timeout.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Shares mutable fields such as records, bluetoothGatt, bluetoothGattCharacteristic and mFSM with
 * its superclass, so the runnables below act on whatever those hold when the state machine runs
 * them.
 */
class WelchAllynScaleReadingController extends WelchAllynBPReadingController {

    /**
     * Compared in seconds against the age of the newest record, and the test is strictly greater,
     * so a record 6 s old triggers a second pass and one exactly 5 s old does not.
     */
    protected static final long ELAPSED_TIME_THRESHOLD = 5;
    protected static final String FSM_STATE_WAITING_FOR_MEASUREMENT_INDICATION_WRITE_RETRY = "stateWaitingForMeasurementIndicationWriteRetry";
    protected static final String FSM_EVENT_TIME_OUT = "eventTimeout";
    protected static final String FSM_EVENT_RESTART = "eventRestart";
    /**
     * Passed as the extra constructor argument of the retry state only.
     */
    protected static final long RETRY_DELAY = 200L;
    /**
     * Returned by getConnectionTimeoutInterval once isFirstPass is false, in place of the
     * superclass value.
     */
    protected static final long SECOND_PASS_CONNECTION_TIMEOUT = 20L;
    /**
     * Total records handed to handleSuccess across passes; doReadingCompleteFailed uses it to tell
     * whether anything was already delivered.
     */
    protected int submittedRecordCount = 0;
    /**
     * handleSuccess runs before the count is taken and the list is cleared, so it still sees the
     * records; a repeated run adds zero and submits an empty list.
     */
    protected final Runnable doSubmitRecords = new Runnable() {
        @Override
        public void run() {
            Log.debug("Checking if we should submit records");
            handleSuccess();
            submittedRecordCount += records.size();
            records.clear();
        }
    };
    /**
     * Cleared at most once, by doReadingCompleteSucceeded, so at most one second pass is ever
     * requested.
     */
    protected boolean isFirstPass = true;
    /**
     * Set together with clearing isFirstPass and consumed by the next eventGattDisconnect mapping.
     */
    protected boolean secondPassRequested = false;
    protected BigDecimal mWeight = BigDecimal.ZERO;
    /**
     * Looks up the 8A22 characteristic in the reading service and stores it in the shared
     * characteristic field; if it is absent, no indication is written and the state waits for a
     * later event.
     */
    protected Runnable doSetBatteryNotification = new Runnable() {
        @Override
        public void run() {
            Log.debug("setting indication for SCALE result & battery");
            bluetoothGattCharacteristic =
                    findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), "8A22");
            if (null != bluetoothGattCharacteristic) {
                setupIndication(bluetoothDevice, bluetoothGatt, bluetoothGattCharacteristic);
            }
        }
    };
    /**
     * Only the first pass can request a second one; on the second pass this runnable changes
     * nothing.
     */
    protected Runnable doReadingCompleteSucceeded = new Runnable() {
        @Override
        public void run() {
            Log.debug("reading complete succeeded runnable");
            if (records.isEmpty() && isFirstPass) {
                Log.debug("Records are empty, enabling second pass");
                isFirstPass = false;
                secondPassRequested = true;
            } else if (!records.isEmpty()) {
                // The last list entry is taken as the newest record.
                Date timestamp = records.get(records.size() - 1).getTimestamp();
                Date now = new Date();
                // Integer division truncates, so 5,999 ms becomes 5 s and does not exceed the
                // threshold.
                long elapsedTime = (now.getTime() - timestamp.getTime()) / 1_000;
                if (isFirstPass && (elapsedTime > ELAPSED_TIME_THRESHOLD)) {
                    // newest record is older than the threshold, start over
                    Log.debug("Records too old, enable second pass");
                    isFirstPass = false;
                    secondPassRequested = true;
                }
            }
        }
    };
    /**
     * Fails the reading only when this pass collected nothing and nothing was submitted earlier;
     * otherwise it submits what exists and halts.
     */
    protected Runnable doReadingCompleteFailed = new Runnable() {
        @Override
        public void run() {
            Log.debug("reading complete failed runnable");
            if (records.isEmpty() && (submittedRecordCount == 0)) {
                fail();
            } else {
                doSubmitRecords.run();
                haltOperation();
            }
        }
    };

    @Override
    protected void processMeasurement() {
        Log.debug("process measurement runnable");
        // A zero timestamp is taken to mean the characteristic carried no real measurement, so no
        // record is added.
        if (!mTimestampOfMeasurement.equals(BigDecimal.ZERO)) {
            Log.debug("ACTUAL MEASUREMENT!!!");
            Weight weight = new Weight(bluetoothPeripheral);
            weight.setWeight(mWeight);
            Log.debug("Weight measurement:" + weight.getWeight());
            // The parsed value is a count from a 2010 base, converted to a Date by
            // getDateFrom2010Offset.
            weight.setTimestamp(getDateFrom2010Offset(mTimestampOfMeasurement));
            records.add(weight);
        }
    }

    @Override
    protected void setupFSM() {
        Log.debug("SCALE setupFSM being invoked");

        // The whole transition table is rebuilt here, starting from an empty machine.
        mFSM.clear();

        BelnovelFSMState fsm;

        fsm = new BelnovelFSMState("stateWaitingForServiceDiscovery", null);
        fsm.addTransition("eventDiscoveredPairedPeripheral", "stateWaitingForMeasurementIndicationWrite");
        fsm.addTransition("eventDiscoveredUnpairedPeripheral", "stateReadingCompleteFailed");
        fsm.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(fsm);
        // The start state is set as soon as it has been added.
        mFSM.setCurrentState("stateWaitingForServiceDiscovery");

        fsm = new BelnovelFSMState("stateWaitingForMeasurementIndicationWrite", doSetMeasurementNotification);
        fsm.addTransition("eventDescriptorWriteSuccess", "stateWaitingForBatteryIndicationWrite");
        fsm.addTransition("eventDescriptorWriteFail", FSM_STATE_WAITING_FOR_MEASUREMENT_INDICATION_WRITE_RETRY);
        fsm.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(fsm);

        // A failed descriptor write gets one retry; a second failure goes to the failed state.
        fsm = new BelnovelFSMState(FSM_STATE_WAITING_FOR_MEASUREMENT_INDICATION_WRITE_RETRY, doSetMeasurementNotification, RETRY_DELAY);
        fsm.addTransition("eventDescriptorWriteSuccess", "stateWaitingForBatteryIndicationWrite");
        fsm.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        fsm.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(fsm);

        fsm = new BelnovelFSMState("stateWaitingForBatteryIndicationWrite", doSetBatteryNotification);
        fsm.addTransition("eventDescriptorWriteSuccess", "stateWaitingForPairingIndicationWrite");
        fsm.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        fsm.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(fsm);

        fsm = new BelnovelFSMState("stateWaitingForPairingIndicationWrite", doSetPairingDataNotification);
        fsm.addTransition("eventDescriptorWriteSuccess", "stateWaitingForRandomNumber");
        fsm.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        fsm.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        // The random number can arrive before the descriptor write is confirmed, and the waiting
        // state is then skipped.
        fsm.addTransition("eventRandomNumberReceived", "stateWaitingForVerificationWrite");
        fsm.addIgnoreEvent("eventBatteryReceived");
        mFSM.addState(fsm);

        fsm = new BelnovelFSMState("stateWaitingForRandomNumber", null);
        fsm.addTransition("eventRandomNumberReceived", "stateWaitingForVerificationWrite");
        fsm.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(fsm);

        fsm = new BelnovelFSMState("stateWaitingForVerificationWrite", doSendVerification);
        fsm.addTransition("eventCharacteristicWriteSuccess", "stateVerificationSent");
        fsm.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        fsm.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        // A late descriptor-write confirmation must not end the verification step.
        fsm.addIgnoreEvent("eventDescriptorWriteSuccess");
        mFSM.addState(fsm);

        fsm = new BelnovelFSMState("stateVerificationSent", null);
        // Waits 500 units after sending verification; the resulting timeout event, not a write
        // result, advances to the time-offset write.
        fsm.setTimeout(500, "eventTimedOutHappilyAfterVerification");
        fsm.addTransition("eventTimedOutHappilyAfterVerification", "stateWaitingForTimeOffsetWrite");
        fsm.addIgnoreEvent("eventCharacteristicWriteSuccess");
        fsm.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        fsm.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(fsm);

        fsm = new BelnovelFSMState("stateWaitingForTimeOffsetWrite", doWriteTimeOffset);
        fsm.addTransition("eventCharacteristicWriteSuccess", "stateWaitingForMeasurementData");
        // A measurement that arrives before the time-offset write is confirmed also advances, so
        // it is not dropped.
        fsm.addTransition("eventBpReceived", "stateWaitingForMeasurementData");
        fsm.addIgnoreEvent("eventCharacteristicChanged");
        fsm.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        fsm.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        fsm.addIgnoreEvent("eventBatteryReceived");
        mFSM.addState(fsm);

        fsm = new BelnovelFSMState("stateWaitingForMeasurementData", doProcessMeasurementData);
        // Each measurement event transitions back into this same state, and either kind of
        // disconnect ends collection as a success.
        fsm.addTransition("eventBpReceived", "stateWaitingForMeasurementData");
        fsm.addTransition("eventGattDisconnect", "stateReadingCompleteSucceeded");
        fsm.addTransition("eventDisconnectReceived", "stateReadingCompleteSucceeded");
        fsm.addIgnoreEvent("eventBatteryReceived");
        mFSM.addState(fsm);

        fsm = new BelnovelFSMState("stateReadingCompleteSucceeded", doReadingCompleteSucceeded);
        // Both events come from the disconnect mapping after a second pass is requested: restart
        // keeps this state while the new operation runs, and timeout fails the reading.
        fsm.addTransition(FSM_EVENT_TIME_OUT, "stateReadingCompleteFailed");
        fsm.addTransition("eventGattDisconnect", "stateDone");
        fsm.addIgnoreEvent(FSM_EVENT_RESTART);
        mFSM.addState(fsm);

        fsm = new BelnovelFSMState("stateReadingCompleteFailed", doReadingCompleteFailed);
        fsm.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(fsm);

        fsm = new BelnovelFSMState("stateDone", doSubmitRecords);
        // Further disconnects keep the machine in the done state.
        fsm.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(fsm);

    }

    @Override
    protected void parseMeasurementData() {
        Log.debug("Parsing scale data");

        // Weight measurement
        mWeight = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_FLOAT, 1, false);

        // Timestamp
        mTimestampOfMeasurement = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT32, 5, false);
    }

    @Override
    protected synchronized String mapRawEventToActualEvent(final String eventRaw) {
        String event = eventRaw;
        switch (eventRaw) {
            case "eventServicesDiscovered": {
                // A missing stored password sends the machine to the failed state through the
                // unpaired event.
                mPassword = getPasswordFromSessionData(getBluetoothPeripheral(), bluetoothDevice.getBluetoothDevice());
                if (null == mPassword) {
                    Log.warn("found Welch Allyn Scale but we have no password for it");
                    event = "eventDiscoveredUnpairedPeripheral";
                } else {
                    event = "eventDiscoveredPairedPeripheral";
                }
                break;
            }
            case "eventCharacteristicChanged": {
                // The UUID is upper-cased before being compared with the stored UUID strings.
                String uuid = bluetoothGattCharacteristic.getUuid().toString().toUpperCase();
                if (compareUuid(uuid, RxBleWelchAllynReadingController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ)) {
                    // command code sent by the device

                    byte[] value = bluetoothGattCharacteristic.getValue();
                    // The first byte is the command code; 161 copies the next 4 bytes into
                    // mRandomNumber, so its value must be at least 5 bytes long.
                    int opcode = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    if (160 == opcode) {
                        throw new IllegalStateException("got password from device during read");
                    } else if (161 == opcode) {
                        System.arraycopy(value, 1, mRandomNumber, 0, 4);
                        Log.info("EVENT: got random number");
                        event = "eventRandomNumberReceived";
                    } else if (34 == opcode) {
                        event = "eventDisconnectReceived";
                    } else {
                        throw new IllegalStateException("received unknown command code from Welch Allyn during reading:" + opcode);
                    }
                } else if (compareUuid(uuid, getBluetoothPeripheral().getCharacteristicUUID())) {
                    // weight data
                    parseMeasurementData();
                    // When a field is null the event stays eventCharacteristicChanged, which the
                    // time-offset state ignores.
                    if ((null == mTimestampOfMeasurement) || (null == mWeight)) {
                        Log.warn("Received a characteristic change when not ready to read...");
                    } else {
                        Log.info("EVENT: got measurement");
                        event = "eventBpReceived";
                    }
                } else if (compareUuid(uuid, "8A22")) {
                    // A changed characteristic that matches none of the three UUIDs passes through
                    // under its raw name.
                    event = "eventBatteryReceived";
                }
                break;
            }
            case "eventGattDisconnect": {
                // do we need to do another pass?
                if (secondPassRequested) {
                    secondPassRequested = false;
                    boolean readyToRestart = false;
                    Log.debug("WelchAllyn 2nd pass starting");
                    // The retry allowance is restored to 3 for the new connection attempt.
                    numberOfGattConnectRetriesAllowed = 3;
                    final long operationStart = System.currentTimeMillis();
                    // Polls every 100 ms for up to 5,000 ms until peripheralFound is false and
                    // bluetoothGatt is null; the lock on this method is held throughout, and an
                    // interrupt only prints its trace before polling continues.
                    do {
                        if (peripheralFound || (null != bluetoothGatt)) {
                            // still waiting on our peripheral to connect or there
                            // was a problem on the 1st pass
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            readyToRestart = true;
                            break;
                        }
                    } while ((System.currentTimeMillis()) - operationStart <= 5_000L);
                    if (readyToRestart) {
                        // The operation restarts before the restart event is returned, so the
                        // succeeded state must ignore that event.
                        performOperationForPeripheral(getBluetoothPeripheral());
                        event = FSM_EVENT_RESTART;
                    } else {
                        event = FSM_EVENT_TIME_OUT;
                    }
                }
            }
            break;
        }
        Log.debug(event);
        return event;
    }

    @Override
    protected void reset() {
        super.reset();
        // These two fields belong to this class, so they are cleared here after the superclass
        // reset.
        submittedRecordCount = 0;
        mWeight = BigDecimal.ZERO;
    }

    @Override
    protected long getConnectionTimeoutInterval() {
        Log.debug("connectionTimeoutInterval override");
        // The shorter timeout applies to every connection made after the first pass ends.
        return isFirstPass ? super.getConnectionTimeoutInterval() : SECOND_PASS_CONNECTION_TIMEOUT;
    }
}
