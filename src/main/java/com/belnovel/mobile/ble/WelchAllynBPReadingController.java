/*
 * Reads blood pressure measurements from an already paired Welch Allyn cuff over BLE, driven by a
 * state machine built in setupFSM. Scanning skips devices with no stored password. After service
 * discovery the controller enables indications on the pairing characteristic, answers the device's
 * random number with verification data, writes a time offset, and then enables indications on the
 * measurement characteristic. mapRawEventToActualEvent turns raw GATT events into the machine's
 * events, parsing incoming values into this class's fields and the static mRandomNumber and
 * mPassword of BaseWelchAllynController. Each parsed reading becomes a Biometrics record; the
 * session succeeds after the 3000 ms timeout or a disconnect while readings arrive, and fails on a
 * write error or an earlier disconnect.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

import java.math.BigDecimal;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;

class WelchAllynBPReadingController extends BaseWelchAllynController
{
    /**
     * Fired by the measurement-data state's 3000 ms timeout; its transition ends the session as a
     * success.
     */
    private static final String FSM_EVENT_NO_MORE_READINGS = "NO_MORE_READINGS";

    /**
     * Holds the latest parsed reading, filled by parseMeasurementData and zeroed by reset; a zero
     * timestamp is the sentinel processMeasurement uses to mean no reading is pending.
     */
    protected BigDecimal mSystolicBloodPressure = BigDecimal.ZERO;
    protected BigDecimal mDiastolicBloodPressure = BigDecimal.ZERO;
    protected BigDecimal mTimestampOfMeasurement = BigDecimal.ZERO;
    protected BigDecimal mHeartRate = BigDecimal.ZERO;

    /**
     * Action of stateWaitingForVerificationWrite, reached once the device's random number is in
     * mRandomNumber. The password is reloaded into the static mPassword before getVerificationData
     * is called, and a missing password throws IllegalStateException before anything is written;
     * the state then waits for a write success or failure event.
     */
    protected Runnable doSendVerification = new Runnable()
    {
        @Override
        public void run()
        {
            Log.debug("pairing send verification");
            final BluetoothGattCharacteristic verificationCharacteristic =
                    findCharacteristic(
                            bluetoothGatt,
                            getBluetoothPeripheral().getReadingServiceUUID(),
                            RxBleWelchAllynReadingController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE);
            BaseWelchAllynController.mPassword = BaseWelchAllynController.getPasswordFromSessionData(getBluetoothPeripheral(), bluetoothDevice.getBluetoothDevice());

            if (BaseWelchAllynController.mPassword == null)
            {
                throw new IllegalStateException("tried to read but password was not available in session data");
            }

            verificationCharacteristic.setValue(BaseWelchAllynController.getVerificationData());
            writeCharacteristic(bluetoothDevice, bluetoothGatt, verificationCharacteristic, verificationCharacteristic.getValue());
        }
    };

    /**
     * Action of stateWaitingForPairingIndicationWrite. It uses a local characteristic, leaving the
     * shared bluetoothGattCharacteristic field as it was. If the pairing characteristic is absent,
     * no indication is set up and the state waits for the random number, a failed descriptor write
     * or a disconnect.
     */
    protected Runnable doSetPairingDataNotification = new Runnable()
    {
        @Override
        public void run()
        {
            Log.debug("setting indication for pairing data");

            final BluetoothGattCharacteristic pairingCharacteristic =
                    findCharacteristic(
                            bluetoothGatt,
                            getBluetoothPeripheral().getReadingServiceUUID(),
                            RxBleWelchAllynReadingController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ);

            if (pairingCharacteristic != null)
            {
                setupIndication(bluetoothDevice, bluetoothGatt, pairingCharacteristic);
            }
        }
    };

    /**
     * Action of stateWaitingForMeasurementIndicationWrite. It stores the measurement
     * characteristic in the shared bluetoothGattCharacteristic field, which
     * mapRawEventToActualEvent and parseMeasurementData read later; a null lookup skips the
     * indication setup.
     */
    protected Runnable doSetMeasurementNotification = new Runnable()
    {
        @Override
        public void run()
        {

            Log.debug("setting indication for BP result");

            bluetoothGattCharacteristic = findCharacteristic(
                    bluetoothGatt,
                    getBluetoothPeripheral().getReadingServiceUUID(),
                    getBluetoothPeripheral().getCharacteristicUUID());

            if (bluetoothGattCharacteristic != null)
            {
                setupIndication(bluetoothDevice, bluetoothGatt, bluetoothGattCharacteristic);
            }
        }
    };

    /**
     * Action of stateWaitingForTimeOffsetWrite, entered when the 500 ms verification pause ends.
     * It points the shared bluetoothGattCharacteristic at the pairing write characteristic; a
     * successful write moves on to enabling measurement indications.
     */
    protected Runnable doWriteTimeOffset = new Runnable()
    {
        @Override
        public void run()
        {

            Log.debug("write time offset runnable");

            bluetoothGattCharacteristic = findCharacteristic(
                    bluetoothGatt,
                    getBluetoothPeripheral().getReadingServiceUUID(),
                    RxBleWelchAllynReadingController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE);
            bluetoothGattCharacteristic.setValue(BaseWelchAllynController.getTimeOffset());
            writeCharacteristic(bluetoothDevice, bluetoothGatt, bluetoothGattCharacteristic, BaseWelchAllynController.getTimeOffset());
        }
    };

    /**
     * Action of stateWaitingForMeasurementData; processMeasurement turns the values parsed for the
     * last eventBpReceived into a record.
     */
    protected Runnable doProcessMeasurementData = new Runnable()
    {
        @Override
        public void run()
        {
            Log.debug("Processing measurement");
            processMeasurement();
        }
    };

    /**
     * Action of the success state, which then waits for eventGattDisconnect to reach stateDone.
     */
    protected Runnable doReadingCompleteSucceeded = new Runnable()
    {
        @Override
        public void run()
        {
            Log.debug("reading complete succeeded runnable");
            handleSuccess();
        }
    };

    /**
     * Action of the failure state; like the success state it leaves only on eventGattDisconnect.
     */
    protected Runnable doReadingCompleteFailed = new Runnable()
    {
        @Override
        public void run()
        {
            fail();
        }
    };

    /**
     * Sets the base controller's pause before service discovery to 100 ms for this device.
     */
    WelchAllynBPReadingController()
    {
        delayBeforeCallingDiscoverSevicesInMs = 100;
    }

    @Override
    protected boolean isCorrectName(final String name)
    {
        // The && short-circuit means startsWith runs only on names the base check already
        // accepted. For example "0A12" passes if the base accepts it, and "A012" never does.
        return super.isCorrectName(name) && name.startsWith("0");
    }

    /**
     * This method overrides the base method to check if we have a password for this device before showing it to the user
     *
     * @param bluetoothDevice BLE device that was returned by the scan
     * @param scanRecord      BLE scan record from the scan
     */
    @Override
    protected synchronized void onPeripheralScan(@NonNull final RxBleDevice bluetoothDevice, @NonNull final byte[] scanRecord)
    {
        // Once peripheralFound is set, later scan results are dropped without a password lookup.
        if (!peripheralFound)
        {
            final byte[] password = BaseWelchAllynController.getPasswordFromSessionData(getBluetoothPeripheral(), bluetoothDevice);

            if (password != null)
            {
                //normal case
                //if we have a password then the peripheral was already paired
                //so we can pass this along
                super.onPeripheralScan(bluetoothDevice, scanRecord);
            }
            else
            {
                //the user will need to press and hold the button on the WelchAllyn
                //at which point will be paired
                Log.warn("Found unpaired Welch Allyn BP, continuing scan");
            }
        }
    }

    @Override
    protected void connectToBluetoothPeripheral(final RxBleDevice device)
    {
        // registerCommonFilters runs before belnovelConnectGatt starts the connection attempt.
        Log.debug("connectToBluetoothPeripheral: connecting");
        registerCommonFilters();
        belnovelConnectGatt(device, false);
    }

    /**
     * Builds one Biometrics record only when a reading is pending, that is, when the timestamp is
     * non-zero. Entering the data state on a descriptor write success before any indication finds
     * the fields at zero and adds nothing. After adding, the controller goes INACTIVE and reset
     * zeroes the fields, so the same values are not recorded twice.
     */
    protected void processMeasurement()
    {
        Log.debug("process measurement runnable");

        if (!mTimestampOfMeasurement.equals(BigDecimal.ZERO))
        {
            Log.debug("ACTUAL MEASUREMENT!!!");
            Biometrics biometrics = new Biometrics(bluetoothPeripheral);
            biometrics.setDiastolic(mDiastolicBloodPressure);
            biometrics.setSystolic(mSystolicBloodPressure);
            biometrics.setRestingHeartrate(mHeartRate);
            // The raw UINT32 timestamp is turned into a date by the base helper rather than stored
            // as read.
            biometrics.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(mTimestampOfMeasurement));
            records.add(biometrics);

            setState(ControllerState.INACTIVE);
            reset();
        }
    }

    @Override
    protected void setupFSM()
    {
        // Clearing first means each setup starts from an empty machine.
        mFSM.clear();

        //////////////////// PAIRING fsm
        BelnovelFSMState sWaitingForServiceDiscovery = new BelnovelFSMState("stateWaitingForServiceDiscovery", null);
        sWaitingForServiceDiscovery.addTransition("eventDiscoveredPairedPeripheral", "stateWaitingForPairingIndicationWrite");
        // An unpaired device goes straight to failure, since verification needs the stored
        // password.
        sWaitingForServiceDiscovery.addTransition("eventDiscoveredUnpairedPeripheral", "stateReadingCompleteFailed");
        sWaitingForServiceDiscovery.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");

        mFSM.addState(sWaitingForServiceDiscovery);
        // This is the starting state; the others are added afterwards.
        mFSM.setCurrentState("stateWaitingForServiceDiscovery");

        final BelnovelFSMState sWaitingForMeasurementIndicationWrite = new BelnovelFSMState("stateWaitingForMeasurementIndicationWrite", doSetMeasurementNotification);
        sWaitingForMeasurementIndicationWrite.addTransition("eventDescriptorWriteSuccess", "stateWaitingForMeasurementData");
        // A reading can arrive before the descriptor write success event, so it also moves on to
        // the data state.
        sWaitingForMeasurementIndicationWrite.addTransition("eventBpReceived", "stateWaitingForMeasurementData");
        sWaitingForMeasurementIndicationWrite.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        sWaitingForMeasurementIndicationWrite.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(sWaitingForMeasurementIndicationWrite);

        final BelnovelFSMState sWaitingForPairingIndicationWrite = new BelnovelFSMState("stateWaitingForPairingIndicationWrite", doSetPairingDataNotification);
        sWaitingForPairingIndicationWrite.addTransition("eventRandomNumberReceived", "stateWaitingForVerificationWrite");
        // Descriptor success is ignored here; the state advances only when the device sends its
        // random number.
        sWaitingForPairingIndicationWrite.addIgnoreEvent("eventDescriptorWriteSuccess");
        sWaitingForPairingIndicationWrite.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        sWaitingForPairingIndicationWrite.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(sWaitingForPairingIndicationWrite);

        final BelnovelFSMState sWaitingForVerificationWrite = new BelnovelFSMState("stateWaitingForVerificationWrite", doSendVerification);
        sWaitingForVerificationWrite.addTransition("eventCharacteristicWriteSuccess", "stateVerificationSent");
        sWaitingForVerificationWrite.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        sWaitingForVerificationWrite.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(sWaitingForVerificationWrite);

        final BelnovelFSMState sVerificationSent = new BelnovelFSMState("stateVerificationSent", null);

        // The state leaves only by its own 500 ms timeout event, after which the time offset is
        // written; a further write success is ignored here.
        sVerificationSent.setTimeout(500, "eventTimedOutHappilyAfterVerification");
        sVerificationSent.addTransition("eventTimedOutHappilyAfterVerification", "stateWaitingForTimeOffsetWrite");
        sVerificationSent.addIgnoreEvent("eventCharacteristicWriteSuccess");
        sVerificationSent.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        sVerificationSent.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(sVerificationSent);

        final BelnovelFSMState sWaitingForTimeOffsetWrite = new BelnovelFSMState("stateWaitingForTimeOffsetWrite", doWriteTimeOffset);
        sWaitingForTimeOffsetWrite.addTransition("eventCharacteristicWriteSuccess", "stateWaitingForMeasurementIndicationWrite");
        sWaitingForTimeOffsetWrite.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        sWaitingForTimeOffsetWrite.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(sWaitingForTimeOffsetWrite);

        final BelnovelFSMState sWaitingForMeasurementData = new BelnovelFSMState("stateWaitingForMeasurementData", doProcessMeasurementData);
        // Each eventBpReceived returns to this same state, and the NO_MORE_READINGS timeout event
        // ends the session as a success.
        sWaitingForMeasurementData.setTimeout(3000, FSM_EVENT_NO_MORE_READINGS);
        sWaitingForMeasurementData.addTransition(FSM_EVENT_NO_MORE_READINGS, "stateReadingCompleteSucceeded");
        sWaitingForMeasurementData.addIgnoreEvent("eventDescriptorWriteSuccess");
        sWaitingForMeasurementData.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        sWaitingForMeasurementData.addTransition("eventBpReceived", "stateWaitingForMeasurementData");
        // A disconnect while waiting for readings counts as success, since readings already turned
        // into records are kept.
        sWaitingForMeasurementData.addTransition("eventGattDisconnect", "stateReadingCompleteSucceeded");
        mFSM.addState(sWaitingForMeasurementData);


        final BelnovelFSMState sReadingCompleteSucceeded = new BelnovelFSMState("stateReadingCompleteSucceeded", doReadingCompleteSucceeded);
        sReadingCompleteSucceeded.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(sReadingCompleteSucceeded);

        final BelnovelFSMState sReadingCompleteFailed = new BelnovelFSMState("stateReadingCompleteFailed", doReadingCompleteFailed);
        sReadingCompleteFailed.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(sReadingCompleteFailed);

        final BelnovelFSMState sDone = new BelnovelFSMState("stateDone", null);
        // stateDone loops on further disconnects, so repeated disconnect events stay in the final
        // state.
        sDone.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(sDone);

    }

    @Override
    protected synchronized String mapRawEventToActualEvent(final String event)
    {
        // Events other than a characteristic change or service discovery pass through unchanged. A
        // change on a characteristic that matches neither UUID also keeps the raw name
        // "eventCharacteristicChanged".
        String mappedEvent = event;

        switch (mappedEvent)
        {
            case "eventCharacteristicChanged":
            {
                // The UUID comes from the shared bluetoothGattCharacteristic field, not from the
                // event, so the mapping relies on that field referring to the characteristic whose
                // value changed.
                final String characteristicUuidString = bluetoothGattCharacteristic.getUuid().toString().toUpperCase();
                if (compareUuid(characteristicUuidString, RxBleWelchAllynReadingController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ))
                {
                    final byte[] data = bluetoothGattCharacteristic.getValue();
                    // Byte 0 of a pairing packet is a command code read as UINT8 (0 to 255): 161
                    // carries the random number, 160 carries a password and is refused during a
                    // read, and any other code aborts.
                    final int command = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    if (160 == command)
                    {
                        throw new IllegalStateException("got password from device during read");
                    }
                    else if (161 == command)
                    {
                        // Copies bytes 1 to 4 into the shared mRandomNumber used by verification;
                        // a packet of 161 followed by four bytes fills all four slots. Data
                        // shorter than 5 bytes, or an mRandomNumber shorter than 4, makes
                        // arraycopy throw IndexOutOfBoundsException.
                        System.arraycopy(data, 1, BaseWelchAllynController.mRandomNumber, 0, 4);
                        Log.info("EVENT: got random number");
                        mappedEvent = "eventRandomNumberReceived";
                    }
                    else
                    {
                        throw new IllegalStateException("received unknown command code from Welch Allyn during pairing");
                    }
                }
                else if (compareUuid(characteristicUuidString, getBluetoothPeripheral().getCharacteristicUUID()))
                {
                    mappedEvent = "eventBpReceived";
                    Log.info("EVENT: got measurement");
                    // Parsing during mapping fills the fields before the machine handles
                    // eventBpReceived, so processMeasurement sees the new values.
                    parseMeasurementData();
                }

                break;
            }

            case "eventServicesDiscovered":
                // Whether a password exists picks the event; the loaded value also stays in the
                // static mPassword.
                BaseWelchAllynController.mPassword = BaseWelchAllynController.getPasswordFromSessionData(getBluetoothPeripheral(), bluetoothDevice.getBluetoothDevice());

                if (BaseWelchAllynController.mPassword == null)
                {
                    Log.warn("found Welch Allyn BP but we have no password for it");
                    mappedEvent = "eventDiscoveredUnpairedPeripheral";
                }
                else
                {
                    mappedEvent = "eventDiscoveredPairedPeripheral";
                }
                break;
        }

        Log.debug(mappedEvent);

        return mappedEvent;
    }

    @Override
    protected void reset()
    {
        // Restores all four fields to the zero sentinel; processMeasurement calls this after each
        // recorded reading.
        mSystolicBloodPressure = BigDecimal.ZERO;
        mDiastolicBloodPressure = BigDecimal.ZERO;
        mTimestampOfMeasurement = BigDecimal.ZERO;
        mHeartRate = BigDecimal.ZERO;
    }

    protected void parseMeasurementData()
    {
        // Reads fixed offsets from the characteristic's current value: systolic UINT16 at byte 1,
        // diastolic UINT16 at 3, timestamp UINT32 at bytes 7 to 10 and heart rate UINT16 at 11 to
        // 12. A complete packet is therefore at least 13 bytes, and bytes 0, 5 and 6 are not read
        // here.
        mSystolicBloodPressure = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 1, false);
        mDiastolicBloodPressure = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 3, false);
        mHeartRate = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 11, false);
        mTimestampOfMeasurement = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT32, 7, false);
    }

    @Override
    void setupIndication(final RxBleDevice device, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic)
    {
        // In COMPAT mode RxAndroidBle does not write the client configuration descriptor itself,
        // so this method writes descriptor 0x2902 with the indication value and merges that write
        // with the value stream. Each value then reaches onCharacteristicChanged, and any error
        // goes to handleThrowable.
        connection.setupNotification(characteristic, NotificationSetupMode.COMPAT)
                .map(new Func1<Observable<byte[]>, Observable<byte[]>>()
                {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> onCharacteristicChangedObservable)
                    {

                        // combineLatest emits nothing until both the value stream and the
                        // descriptor write have emitted once, and pairs each later value with the
                        // write's last result, which the combiner drops.
                        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid());

                        // every indication passes once the descriptor is written: readings, then the device's 0x22
                        return Observable.combineLatest(onCharacteristicChangedObservable, writeRxDescriptor(device, connection, descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE),
                                new Func2<byte[], byte[], byte[]>()
                                {
                                    @Override
                                    public byte[] call(byte[] originalObservableValue, byte[] weDontCareAboutThisValue)
                                    {
                                        return originalObservableValue;
                                    }
                                });
                    }
                })
                .doOnNext(new Action1<Observable<byte[]>>()
                {
                    @Override
                    public void call(Observable<byte[]> onCharacteristicChangedObservable)
                    {
                        // Runs when setupNotification emits, before flatMap subscribes to the
                        // combined stream. Status 0, the value of BluetoothGatt.GATT_SUCCESS,
                        // therefore reaches onDescriptorWrite without waiting for the write's own
                        // result.
                        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid());
                        onDescriptorWrite(device, connection, descriptor, 0);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>()
                {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> onCharacteristicChangedObservable)
                    {
                        return onCharacteristicChangedObservable;
                    }
                })
                .subscribe(new Action1<byte[]>()
                {
                    @Override
                    public void call(byte[] bytes)
                    {
                        // The received bytes are not passed on; the handler gets the
                        // characteristic object, and mapRawEventToActualEvent reads the value from
                        // bluetoothGattCharacteristic.
                        onCharacteristicChanged(device, connection, characteristic);
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(final Throwable throwable)
                    {
                        handleThrowable(throwable);
                    }
                });

    }

}
