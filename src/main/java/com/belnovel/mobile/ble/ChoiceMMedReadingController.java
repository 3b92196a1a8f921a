/*
 * Drives a reading session with a Bluetooth device through a finite-state machine. Once services
 * are discovered, it turns on notifications for four characteristics in a fixed order, then writes
 * a pairing command to a write characteristic. mapRawEventToActualEvent turns raw GATT events into
 * machine events, using the UUID of the characteristic or descriptor involved. Channel 1
 * notifications report the result of pairing, and channel 4 notifications carry readings that the
 * subclass turns into records. A record received from the pairing or reading state leads to
 * stateReadingSuccess, which submits the collected records. A disconnect or failure event in an
 * earlier state leads to stateReadingFail.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

/**
 * The method to generate the Record must be implemented by the specific class
 * for that Bluetooth device.
 */

abstract class ChoiceMMedReadingController extends BLEReadingController {
	/**
	 * The bytes written as the pairing command; REQUEST_PAIR_COMMAND both sets them on the
	 * characteristic and passes them to writeCharacteristic.
	 */
	private byte[] pairingValue = { (byte)0xaa, 0x55, 0x04, (byte)0xb1, 0x00, 0x00, (byte)0xb5 };

	/**
	 * Transitions point to their target state by this name string, so a state and every transition
	 * into it must use the same constant.
	 */
	private static final String FSM_STATE_REGISTER_CHANNEL_1 = "stateRegisterChannel1";
	private static final String FSM_STATE_REGISTER_CHANNEL_2 = "stateRegisterChannel2";
	private static final String FSM_STATE_REGISTER_CHANNEL_3 = "stateRegisterChannel3";
	private static final String FSM_STATE_REGISTER_CHANNEL_4 = "stateRegisterChannel4";
	private static final String FSM_STATE_PAIRING_COMMAND = "statePairingCommand";

	/**
	 * Event names produced by mapRawEventToActualEvent; each one only has to match the transition
	 * that consumes it, because both places use the constant.
	 */
	private static final String FSM_EVENT_NOTIFY_CHANNEL1_SUCCESS = "eventNotifyChannel1Success";
	private static final String FSM_EVENT_NOTIFY_CHANNEL2_SUCCESS = "eventNotifyChannel2Success";
	private static final String FSM_EVENT_NOTIFY_CHANNEL3_SUCCESS = "eventNotifyChannel3Success";
	private static final String FSM_EVENT_NOTIFY_CHANNEL4_SUCCESS = "eventNotififyChannel4Success";
	private static final String FSM_EVENT_NOTIFY_FAIL = "eventNotifyFail";

	/**
	 * Short codes passed to compareUuid together with the full UUID string of a characteristic,
	 * and to findCharacteristic for lookups.
	 */
	private static final String channel1UUID = "CD01";
	private static final String channel2UUID = "CD02";
	private static final String channel3UUID = "CD03";
	private static final String channel4UUID = "CD04";
	private static final String WRITE_UUID = "CD20";


	@Override
	protected void setupFSM() {
		Log.debug("BLEChoiceMMedReadingController -- Settings up FSM");
		// Clearing first means a repeated setup starts from an empty machine rather than adding to
		// states left from an earlier session.
		mFSM.clear();

		// Initial State
		BelnovelFSMState stateServiceDiscovery = new BelnovelFSMState("stateServiceDiscovery", null);
		// Service discovery is the only way into the registration chain, so the channel states are
		// never entered before the GATT services are known.
		stateServiceDiscovery.addTransition("eventServicesDiscovered", FSM_STATE_REGISTER_CHANNEL_1);
		stateServiceDiscovery.addTransition("eventGattDisconnect", "stateReadingFail");
		mFSM.addState(stateServiceDiscovery);

		// Start the FSM in the initial state
		mFSM.setCurrentState("stateServiceDiscovery");

		/*
		 * STATE: Register channel 1
		 * Valid transitions while enabling channel 1 notifications
		 */
		BelnovelFSMState stateRegisterChannel1 = new BelnovelFSMState(FSM_STATE_REGISTER_CHANNEL_1, REQUEST_NOTIFY_CHANNEL1);
		// Each registration state moves forward only on its own channel's success event, so the
		// subscriptions go 1, 2, 3, 4 and one descriptor write completes before the next is
		// requested.
		stateRegisterChannel1.addTransition(FSM_EVENT_NOTIFY_FAIL, "stateReadingFail");
		stateRegisterChannel1.addTransition("eventGattDisconnect", "stateReadingFail");
		stateRegisterChannel1.addTransition(FSM_EVENT_NOTIFY_CHANNEL1_SUCCESS, FSM_STATE_REGISTER_CHANNEL_2);
		mFSM.addState(stateRegisterChannel1);

		/*
		 * STATE: Register channel 2
		 * Valid transitions while enabling channel 2 notifications
		 */
		BelnovelFSMState stateRegisterChannel2 = new BelnovelFSMState(FSM_STATE_REGISTER_CHANNEL_2, REQUEST_NOTIFY_CHANNEL2);
		stateRegisterChannel2.addTransition(FSM_EVENT_NOTIFY_FAIL, "stateReadingFail");
		stateRegisterChannel2.addTransition("eventGattDisconnect", "stateReadingFail");
		stateRegisterChannel2.addTransition(FSM_EVENT_NOTIFY_CHANNEL2_SUCCESS, FSM_STATE_REGISTER_CHANNEL_3);
		mFSM.addState(stateRegisterChannel2);

		/*
		 * STATE: Register channel 3
		 * Valid transitions while enabling channel 3 notifications
		 */
		BelnovelFSMState stateRegisterChannel3 = new BelnovelFSMState(FSM_STATE_REGISTER_CHANNEL_3, REQUEST_NOTIFY_CHANNEL3);
		stateRegisterChannel3.addTransition(FSM_EVENT_NOTIFY_FAIL, "stateReadingFail");
		stateRegisterChannel3.addTransition("eventGattDisconnect", "stateReadingFail");
		stateRegisterChannel3.addTransition(FSM_EVENT_NOTIFY_CHANNEL3_SUCCESS, FSM_STATE_REGISTER_CHANNEL_4);
		mFSM.addState(stateRegisterChannel3);

		/*
		 * STATE: Register channel 4
		 * Valid transitions while enabling channel 4 notifications
		 */
		BelnovelFSMState stateRegisterChannel4 = new BelnovelFSMState(FSM_STATE_REGISTER_CHANNEL_4, REQUEST_NOTIFY_CHANNEL4);
		stateRegisterChannel4.addTransition(FSM_EVENT_NOTIFY_FAIL, "stateReadingFail");
		stateRegisterChannel4.addTransition("eventGattDisconnect", "stateReadingFail");
		// Once channel 4 is subscribed, every notification channel the mapper reads is active
		// before the pairing command is sent.
		stateRegisterChannel4.addTransition(FSM_EVENT_NOTIFY_CHANNEL4_SUCCESS, FSM_STATE_PAIRING_COMMAND);
		mFSM.addState(stateRegisterChannel4);
		
		/*
		 * STATE: Pairing command
		 * Valid transitions after sending the pairing command
		 */
		BelnovelFSMState statePairingCommand = new BelnovelFSMState(FSM_STATE_PAIRING_COMMAND, REQUEST_PAIR_COMMAND);
		// Ignore the characteristic write success caused by the pairing command
		statePairingCommand.addIgnoreEvent("eventCharacteristicWriteSuccess");
		statePairingCommand.addTransition("eventGattDisconnect", "stateReadingFail");
		statePairingCommand.addTransition("eventPairFail", "stateReadingFail");
		statePairingCommand.addTransition("eventPairSuccess", "stateReading");
		// A record can arrive before any pairing reply, and this transition goes straight to
		// success without passing through stateReading.
		statePairingCommand.addTransition("eventRecordReceived", "stateReadingSuccess");
		statePairingCommand.addTransition("eventReadFail", "stateReadingFail");
		mFSM.addState(statePairingCommand);
		
		/*
		 * STATE: Reading
		 * Valid transitions while waiting for a record
		 */
		BelnovelFSMState stateReading = new BelnovelFSMState("stateReading", null);
		// This state has no runnable; it only waits for a record, a read failure or a disconnect.
		stateReading.addTransition("eventGattDisconnect", "stateReadingFail");
		stateReading.addTransition("eventReadFail", "stateReadingFail");
		stateReading.addTransition("eventRecordReceived", "stateReadingSuccess");
		mFSM.addState(stateReading);

		// END: Success 
		BelnovelFSMState stateReadingSuccess = new BelnovelFSMState("stateReadingSuccess", SUBMIT_RECORDS);
		// Ignore disconnect events
		stateReadingSuccess.addIgnoreEvent("eventGattDisconnect");
		mFSM.addState(stateReadingSuccess);

		// END: Fail 
		BelnovelFSMState stateReadingFail = new BelnovelFSMState("stateReadingFail", FAIL);
		// Ignore disconnect events
		stateReadingFail.addIgnoreEvent("eventGattDisconnect");
		mFSM.addState(stateReadingFail);

	}
	
	@Override
	protected synchronized String mapRawEventToActualEvent(String eventName){
		// Synchronized so that the records list and the characteristic or descriptor fields are
		// not read by two event callbacks at once.
		Log.debug("ChoiceMmedSPO2ReadingController -- mapping event: " +eventName);
		switch(eventName) {	

			case "eventCharacteristicChanged":
				// For channel 1, the unsigned byte at offset 4 gives the pairing result: 0 gives
				// eventPairSuccess, and any other value, such as 1, gives eventPairFail.
				if (compareUuid(bluetoothGattCharacteristic.getUuid().toString(), channel1UUID)){
					Log.debug("Parsing channel 1 characteristics");
					// Check the byte at offset 4 to see if it was a successful pairing message
					int resultValue = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
					if (resultValue == 0){
						return "eventPairSuccess";
					}
					return "eventPairFail";
				}
				else if (compareUuid(bluetoothGattCharacteristic.getUuid().toString(), channel4UUID)){
					Log.debug("Parsing channel 4 characteristic");
					// Go ahead and parse the record
					Record record = createRecord(bluetoothGattCharacteristic);
					// Add to the list
					if (record != null){
						// Records build up across notifications until reset clears them, and
						// SUBMIT_RECORDS hands over whatever has been collected.
						records.add(record);
						return "eventRecordReceived";
					}
					else {
						return "eventReadFail";
					}
				}
				// Other characteristics are ignored
				return FSM_EVENT_IGNORE;
			// If the descriptor's characteristic matches none of the four channels, no return runs
			// and control falls into the next case, which yields FSM_EVENT_NOTIFY_FAIL.
			case "eventDescriptorWriteSuccess":
				if (compareUuid(bluetoothGattDescriptor.getCharacteristic().getUuid().toString(), channel1UUID))
					return FSM_EVENT_NOTIFY_CHANNEL1_SUCCESS;
				else if (compareUuid(bluetoothGattDescriptor.getCharacteristic().getUuid().toString(), channel2UUID))
					return FSM_EVENT_NOTIFY_CHANNEL2_SUCCESS;
				else if (compareUuid(bluetoothGattDescriptor.getCharacteristic().getUuid().toString(), channel3UUID))
					return FSM_EVENT_NOTIFY_CHANNEL3_SUCCESS;
				else if (compareUuid(bluetoothGattDescriptor.getCharacteristic().getUuid().toString(), channel4UUID))
					return FSM_EVENT_NOTIFY_CHANNEL4_SUCCESS;
			case "eventDescriptorWriteFail":
				return FSM_EVENT_NOTIFY_FAIL;
			// A failed characteristic write can only be the pairing command here, so it is
			// reported as a pairing failure.
			case "eventCharacteristicWriteFail":
				return "eventPairFail";

			//Do Not Override This for GATT SUCCESS
			case "eventCharacteristicWriteSuccess":
			// A characteristic write success and every unlisted event go to the base mapping; the
			// pairing state ignores the write success that its own command causes.
			default:
				return super.mapRawEventToActualEvent(eventName);
		}
	}

	
	@Override
	protected void reset(){
		// Empties the collected records so that a later session does not submit readings from this
		// one.
		records.clear();
	}

	/**
	 * Common Runnable Blocks
	 */

	private Runnable REQUEST_NOTIFY_CHANNEL1 = new Runnable() {
		@Override
		public void run() {
			Log.debug("ChoiceMmedSPO2ReadingController -- Requesting notifications");

			// The full service UUID is found again through discovery on each request, because the
			// peripheral only holds a prefix of it.
			String readingServiceUUID = getReadingServiceUUID();

			//enable notifications on channel 1
			BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, readingServiceUUID, channel1UUID);
			setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
		}
	};

	private Runnable REQUEST_NOTIFY_CHANNEL2 = new Runnable() {
		@Override
		public void run() {
			Log.debug("ChoiceMmedSPO2ReadingController -- Requesting notifications");

			String readingServiceUUID = getReadingServiceUUID();

			//enable notifications on channel 2
			BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, readingServiceUUID, channel2UUID);
			setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
		}
	};

	private Runnable REQUEST_NOTIFY_CHANNEL3 = new Runnable() {
		@Override
		public void run() {
			Log.debug("ChoiceMmedSPO2ReadingController -- Requesting notifications");

			String readingServiceUUID = getReadingServiceUUID();

			//enable notifications on channel 3
			BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, readingServiceUUID, channel3UUID);
			setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
		}
	};

	private Runnable REQUEST_NOTIFY_CHANNEL4 = new Runnable() {
		@Override
		public void run() {
			Log.debug("ChoiceMmedSPO2ReadingController -- Requesting notifications");

			String readingServiceUUID = getReadingServiceUUID();

			//enable notifications on channel 4
			BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, readingServiceUUID, channel4UUID);
			setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
		}
	};

	private Runnable SUBMIT_RECORDS = new Runnable() {
		@Override
		public void run() {
			handleSuccess();
		}
	};


	private Runnable REQUEST_PAIR_COMMAND = new Runnable() {
		@Override
		public void run() {
			Log.debug("ChoiceMmedSPO2ReadingController -- Requesting pair");
			String readingServiceUUID = getReadingServiceUUID();

			//send the byte array(pairing value) to the device
			BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, readingServiceUUID, WRITE_UUID);

			// If the write characteristic is missing, nothing is sent and no event follows from
			// this step, so the machine stays in the pairing state until another event comes.
			if(characteristic != null) {
				characteristic.setValue(pairingValue);
				writeCharacteristic(bluetoothDevice, bluetoothGatt, characteristic, pairingValue);
			}

		}
	};

	private Runnable FAIL = new Runnable() {
		@Override
		public void run() {
			fail();
		}
	};

	private Runnable DONE = new Runnable() {
		@Override
		public void run() {
			haltOperation();
		}
	};

	protected String getReadingServiceUUID() {
		// Blocks the calling thread until discovery returns its first result; it runs inside every
		// request runnable.
		RxBleDeviceServices services = bluetoothGatt.discoverServices().toBlocking().first();
		for(BluetoothGattService service : services.getBluetoothGattServices()) {
			// The first service whose UUID starts with the peripheral's reading-service string is
			// chosen; if none matches, null is returned and passed on to findCharacteristic.
			if(service.getUuid().toString().startsWith(getBluetoothPeripheral().getReadingServiceUUID())) {
				return service.getUuid().toString();
			}
		}

		return null;
	}

	/**
	 * Subclasses parse a channel 4 characteristic into a Record; returning null makes the mapper
	 * raise eventReadFail.
	 */
	protected abstract Record createRecord(BluetoothGattCharacteristic characteristic);

	@Override
	protected boolean isCorrectPeripheral(@NonNull RxBleDevice device, @NonNull byte[] scanRecord) {
		CompatScanRecord compatScanRecord = CompatScanRecord.parseFromBytes(scanRecord);

		// A device is accepted only if its scan record parses and either the device name or the
		// advertised name passes isCorrectName; the record must also advertise service UUIDs.
		if(compatScanRecord != null && ( isCorrectName(device.getName()) || isCorrectName(compatScanRecord.getDeviceName())) && compatScanRecord.getServiceUuids() != null) {

			for(ParcelUuid uuid : compatScanRecord.getServiceUuids()) {
				// Uses the same prefix rule as getReadingServiceUUID, so the device is accepted
				// only if it advertises the service that will later be looked up.
				if(uuid.toString().startsWith(getBluetoothPeripheral().getReadingServiceUUID())) {
					return true;
				}
			}
		}

		return false;
	}
}
