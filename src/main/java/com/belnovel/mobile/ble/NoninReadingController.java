/*
 * Turns Nonin pulse oximeter notifications into a single Biometrics record holding SpO2 and heart
 * rate. Once services are discovered, it turns on notifications for the peripheral's reading
 * characteristic. Each notification of at least ten bytes is checked and parsed, and every valid
 * reading replaces whatever is in records. The first valid reading moves the controller to READING
 * and starts a five-second timer, which then calls handleSuccess with the newest record. The
 * records list and the one-shot timer runnable are the state shared between notifications.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

import java.math.BigDecimal;

class NoninReadingController extends BluetoothReadingController
{
	/**
	 * Zero means service discovery is not delayed after connecting; the constructor copies it into
	 * the inherited delay field.
	 */
	static final protected int DELAY_BEFORE_CALLING_DISCOVER_SERVICES_MS = 0;

	private final int PO_READING_TIMER_TIMEOUT_MS = 5000;
	private final int VALID_DATA_LENGTH = 10;

	private final int READING_DATA_STATUS_OFFSET = 1;
	/**
	 * Bit 2 (value 4) of the status byte must be set for a reading to be kept.
	 */
	private final int SMART_POINT_MASK = 1 << 2;
	/**
	 * Bit 4 (value 16) of the status byte must also be set. For example, status 0x14 (20) passes
	 * both checks, while 0x10 fails the bit 2 check.
	 */
	private final int CORRECT_CHECK_MASK = 1 << 4;

	//pulse ox readings above this value are rejected
	private final int VALID_READING_PULSE_OX_MEASUREMENT = 100;
	private final int INVALID_READING_HEART_RATE         = 255;

	private Runnable processPOReadingTimerRunnable;

	NoninReadingController()
	{
		super();
		delayBeforeCallingDiscoverSevicesInMs = DELAY_BEFORE_CALLING_DISCOVER_SERVICES_MS;
	}

	@Override
	void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status)
	{
		BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, this.getBluetoothPeripheral().getReadingServiceUUID(), this.getBluetoothPeripheral().getCharacteristicUUID());
		if (characteristic != null)
		{
			setupNotification(this.bluetoothDevice, gatt, characteristic);
		}
	}

	@Override
	protected void onCharacteristicChanged(RxBleDevice bluetoothDevice, RxBleConnection gatt, BluetoothGattCharacteristic characteristic)
	{
		// Packets shorter than ten bytes are dropped without an error, since the reads below reach
		// offset 9.
		if (characteristic.getValue().length >= VALID_DATA_LENGTH)
		{
			final Biometrics baseRecord = readingFromData(characteristic);
			if (baseRecord != null)
			{
				// Only the first valid reading changes the state; later ones just replace the
				// stored record, so at most one record is held.
				if (this.records.size() == 0)
				{
					setState(BluetoothController.ControllerState.READING);
				}
				this.records.clear();
				this.records.add(baseRecord);

				// The timer is created once and never reset, so later readings do not extend the
				// five-second window. Whatever reading arrived last before it fires is the one
				// reported.
				if (processPOReadingTimerRunnable == null)
				{
					processPOReadingTimerRunnable = new Runnable()
					{

						@Override
						public void run()
						{
							handleSuccess();
						}

					};

					mHandler.postDelayed(processPOReadingTimerRunnable, PO_READING_TIMER_TIMEOUT_MS);
				}
			}
		}
	}

	private Biometrics readingFromData(final BluetoothGattCharacteristic characteristic)
	{
		final byte[] data = characteristic.getValue();
		final BigDecimal spo2 = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 7);
		final BigDecimal heartRate = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 9);

		// The status flags sit in byte 1 and are tested as bit masks against that single byte.
		boolean correctCheckMaskPassed = (data[READING_DATA_STATUS_OFFSET] & CORRECT_CHECK_MASK) == CORRECT_CHECK_MASK;
		boolean smartPointMaskPassed = (data[READING_DATA_STATUS_OFFSET] & SMART_POINT_MASK) == SMART_POINT_MASK;

		// A reading is accepted only when both flags are set, SpO2 is at most 100 and heart rate
		// is not 255. Otherwise null is returned and the notification is ignored.
		if (smartPointMaskPassed && correctCheckMaskPassed && spo2.intValue() <= VALID_READING_PULSE_OX_MEASUREMENT && heartRate.intValue() != INVALID_READING_HEART_RATE)
		{
			final Biometrics vitalRecord = new Biometrics(bluetoothPeripheral);
			vitalRecord.setSpo2(spo2);
			vitalRecord.setRestingHeartrate(heartRate);
			return vitalRecord;
		}

		return null;
	}
}
