package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

/**
 * The Omron Controller manages each step of the communication protocol for interacting with an
 * Omron Bluetooth Peripheral.
 */
abstract class BLEOmronController extends BLEController {

    /**
     * FSM State identifier string which signals that the BLEOmronController is enabling
     * notifications on the time characteristic.
     */
    private static final String FSM_STATE_TIME_NOTIFICATION = "stateTimeNotification";

    /**
     * FSM State identifier string which signals that the BLEOmronController is enabling
     * indications on the measurement characteristic.
     */
    private static final String FSM_STATE_WEIGHT_NOTIFICATION = "stateWeightNotification";

    /**
     * FSM State identifier string which signals that the BLEOmronController is enabling
     * notifications on the battery characteristic.
     */
    private static final String FSM_STATE_BATTERY_NOTIFICATION = "stateBatteryNotification";

    /**
     * FSM State identifier string which signals that the BLEOmronController is waiting for a
     * onCharacteristicChanged callback update regarding the time characteristic.
     */
    private static final String FSM_STATE_WAIT_TIME = "stateWaitTime";

    /**
     * FSM State identifier string which signals that the BLEOmronController is waiting for a
     * onCharacteristicChanged callback update regarding the battery characteristic.
     */
    private static final String FSM_STATE_WAIT_BATTERY = "stateWaitBattery";

    /**
     * FSM State identifier string which signals that the BLEOmronController is updating the time
     * for the current time of the Android device.
     */
    private static final String FSM_STATE_UPDATE_TIME = "stateUpdateTime";

    /**
     * FSM State identifier string which signals that the BLEOmronController is waiting for a
     * onCharacteristicChanged callback update regarding the measurement characteristic.
     */
    private static final String FSM_STATE_WAIT_MEASUREMENT = "stateWaitMeasurement";

    /**
     * FSM State identifier string which signals that the BLEOmronController has finished a read and
     * update with the Bluetooth Peripheral successfully.
     */
    private static final String FSM_STATE_SUCCESS = "stateSuccess";

    /**
     * FSM State identifier string which signals that the BLEOmronController has finished a read and
     * update with the Bluetooth Peripheral unsuccessfully.
     */
    private static final String FSM_STATE_FAIL = "stateFail";

    /**
     * FSM String identifier (used by the FSM to determine that a change of state should occur due
     * to an event) which signals that the time maintained by the Bluetooth Peripheral (e.g. a
     * measurement unit) has changed.
     */
    private static final String FSM_EVENT_TIME_CHANGED = "eventTimeChange";

    /**
     * FSM String identifier (used by the FSM to determine that a change of state should occur due
     * to an event) which signals that a new measurement is available from the Bluetooth Peripheral
     * (e.g. a measurement unit).
     */
    private static final String FSM_EVENT_MEASUREMENT = "eventMeasurement";

    /**
     * FSM String identifier (used by the FSM to determine that a change of state should occur due
     * to an event) which signals that a new, updated battery value is available for the Bluetooth
     * Peripheral (e.g. a measurement unit).
     */
    private static final String FSM_EVENT_RECEIVED_BATTERY = "eventReceivedBattery";

    /**
     * FSM String identifier (used by the FSM to determine that a change of state should occur due
     * to an event) which signals that the services of the Bluetooth Peripheral have changed.
     */
    private static final String FSM_EVENT_SERVICES_CHANGED = "eventServicesChanged";

    private Runnable setTimeNotification = new Runnable() {
        @Override
        public void run() {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristic(bluetoothGatt, "1805", "2A2B");
            setupNotification(bluetoothDevice, bluetoothGatt, bluetoothGattCharacteristic);
        }
    };

    private Runnable setBatteryNotification = new Runnable() {
        @Override
        public void run() {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristic(bluetoothGatt, "180F", "2A19");
            setupNotification(bluetoothDevice, bluetoothGatt, bluetoothGattCharacteristic);
        }
    };

    private Runnable setMeasurementIndication = new Runnable() {
        @Override
        public void run() {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), getBluetoothPeripheral().getCharacteristicUUID());
            setupIndication(bluetoothDevice, bluetoothGatt, bluetoothGattCharacteristic);
        }
    };

    protected Runnable updateTime = new Runnable() {
        @Override
        public void run() {
            if (operation() == BluetoothController.ControllerMode.SCAN) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristic(bluetoothGatt, "1805", "2A2B");
                if (bluetoothGattCharacteristic != null) {
                    BLEStandard.CurrentTimeService.setCurrentTime(bluetoothGattCharacteristic);
                    writeCharacteristic(bluetoothDevice, bluetoothGatt, bluetoothGattCharacteristic, bluetoothGattCharacteristic.getValue());
                }
            } else {
                mFSM.postEvent(FSM_EVENT_TIME_CHANGED);
            }
        }
    };

    private Runnable doPreHalt = new Runnable() {
        @Override
        public void run() {
            setState(BluetoothController.ControllerState.INACTIVE);
        }
    };

    private Runnable failRunnable = new Runnable() {
        @Override
        public void run() {
            if (operation() == BluetoothController.ControllerMode.SCAN) {
                handleError(BluetoothPeripheralController.BluetoothError.PairingFailure);
            } else {
                handleError(BluetoothPeripheralController.BluetoothError.CommunicationFailure);
            }
        }
    };

    private Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            onSucceed();
        }
    };

    BLEOmronController() {
        delayBeforeCallingDiscoverSevicesInMs = 500;
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        Log.debug("BLEReadingController -- onCharacteristicChanged " + bluetoothGattCharacteristic.getUuid().toString().toUpperCase());
        this.bluetoothGatt = bluetoothGatt;
        this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
        mFSM.postEvent(mapRawEventToActualEvent("eventCharacteristicChanged"));
    }

    @Override
    protected void setupFSM() {
        //service discovery
        BelnovelFSMState stateServiceDiscovery = new BelnovelFSMState("stateServiceDiscovery", null);
        stateServiceDiscovery.addTransition("eventServicesDiscovered", FSM_STATE_TIME_NOTIFICATION);
        stateServiceDiscovery.addTransition("eventGattDisconnect", FSM_STATE_FAIL);
        this.mFSM.addState(stateServiceDiscovery);
        this.mFSM.setCurrentState("stateServiceDiscovery");

        // time notification
        BelnovelFSMState stateTimeNotification = setupTimeNotification();
        this.mFSM.addState(stateTimeNotification);

        // battery notification
        BelnovelFSMState stateBatteryNotification = setupBatteryNotification();
        this.mFSM.addState(stateBatteryNotification);

        // measurement notification
        BelnovelFSMState stateWeightNotification = setupMeasurementNotificiation();
        this.mFSM.addState(stateWeightNotification);

        // wait for time
        BelnovelFSMState stateWaitTime = waitForTime();
        this.mFSM.addState(stateWaitTime);

        // wait for battery
        BelnovelFSMState stateWaitBattery = waitForBattery();
        this.mFSM.addState(stateWaitBattery);

        // update time
        BelnovelFSMState stateUpdateTime = doUpdateTime();
        this.mFSM.addState(stateUpdateTime);

        // wait for measurement, or disconnect
        BelnovelFSMState stateWaitMeasurement = waitForMeasurementOrDisconnect();
        this.mFSM.addState(stateWaitMeasurement);

        // fail state
        BelnovelFSMState stateFail = new BelnovelFSMState(FSM_STATE_FAIL, failRunnable);
        this.mFSM.addState(stateFail);

        //success
        BelnovelFSMState stateSuccess = new BelnovelFSMState(FSM_STATE_SUCCESS, successRunnable);
        this.mFSM.addState(stateSuccess);
    }

    @Override
    protected synchronized String mapRawEventToActualEvent(String rawEvent) {
        if ("eventCharacteristicChanged".equals(rawEvent)) {
            if (compareUuid(bluetoothGattCharacteristic.getUuid().toString(), "2A2B")) {
                Log.debug("Time characteristic change");
                return FSM_EVENT_TIME_CHANGED;
            } else if (compareUuid(bluetoothGattCharacteristic.getUuid().toString(), "2A19")) {
                Log.debug("Battery characteristic change");
                return FSM_EVENT_RECEIVED_BATTERY;
            } else if (compareUuid(bluetoothGattCharacteristic.getUuid().toString(), getBluetoothPeripheral().getCharacteristicUUID())) {
                Log.debug("Measurement characteristic changed");

                Record record = createRecord(bluetoothGattCharacteristic.getValue(), getBluetoothPeripheral());
                if (null != record) {
                    records.add(record);
                    return FSM_EVENT_MEASUREMENT;
                } else {
                    return "eventIgnore";
                }
            }
        } else if ("eventCharacteristicWriteSuccess".equals(rawEvent)) {
            return "eventIgnore";
        }

        return super.mapRawEventToActualEvent(rawEvent);
    }

    @Override
    public void reset() {
        records.clear();
    }

    void onSucceed() {
        handleSuccess();
    }

    Record createRecord(byte[] value, BluetoothPeripheral bluetoothPeripheral) {
        return null;
    }

    @Override
    void pairingRequestHandler(Intent intent) {
    }

    //
    // STATE CREATION
    //

    protected BelnovelFSMState createState(String stateName, Runnable runnable) {
        BelnovelFSMState state = new BelnovelFSMState(stateName, runnable);
        state.addTransition("eventGattDisconnect", FSM_STATE_FAIL);

        return state;
    }

    protected BelnovelFSMState setupTimeNotification() {
        BelnovelFSMState state = createState(FSM_STATE_TIME_NOTIFICATION, setTimeNotification);
        state.addTransition("eventDescriptorWriteSuccess", FSM_STATE_BATTERY_NOTIFICATION);
        state.addTransition("eventDescriptorWriteFail", FSM_STATE_FAIL);

        return state;
    }

    protected BelnovelFSMState setupBatteryNotification() {
        BelnovelFSMState state = createState(FSM_STATE_BATTERY_NOTIFICATION, setBatteryNotification);
        state.addTransition("eventDescriptorWriteSuccess", FSM_STATE_WEIGHT_NOTIFICATION);
        state.addTransition("eventDescriptorWriteFail", FSM_STATE_FAIL);

        return state;
    }

    protected BelnovelFSMState setupMeasurementNotificiation() {
        BelnovelFSMState state = createState(FSM_STATE_WEIGHT_NOTIFICATION, setMeasurementIndication);
        state.addTransition("eventDescriptorWriteSuccess", FSM_STATE_WAIT_TIME);
        state.addTransition("eventDescriptorWriteFail", FSM_STATE_FAIL);

        return state;
    }

    protected BelnovelFSMState waitForTime() {
        BelnovelFSMState state = createState(FSM_STATE_WAIT_TIME, null);
        state.addTransition(FSM_EVENT_TIME_CHANGED, FSM_STATE_WAIT_BATTERY);

        return state;
    }

    protected BelnovelFSMState waitForBattery() {
        BelnovelFSMState state = createState(FSM_STATE_WAIT_BATTERY, null);
        state.addTransition(FSM_EVENT_RECEIVED_BATTERY, FSM_STATE_UPDATE_TIME);

        return state;
    }

    protected BelnovelFSMState doUpdateTime() {
        BelnovelFSMState state = new BelnovelFSMState(FSM_STATE_UPDATE_TIME, updateTime);
        state.addTransition(FSM_EVENT_TIME_CHANGED, FSM_STATE_WAIT_MEASUREMENT);
        state.addTransition("eventGattDisconnect", FSM_STATE_SUCCESS);
        state.addIgnoreEvent(FSM_EVENT_MEASUREMENT);

        return state;
    }

    protected BelnovelFSMState waitForMeasurementOrDisconnect() {
        BelnovelFSMState state = new BelnovelFSMState(FSM_STATE_WAIT_MEASUREMENT, doPreHalt);
        state.addIgnoreEvent(FSM_EVENT_TIME_CHANGED);
        state.addTransition(FSM_EVENT_MEASUREMENT, FSM_STATE_WAIT_MEASUREMENT);
        state.addTransition("eventGattDisconnect", FSM_STATE_SUCCESS);

        return state;
    }

}
