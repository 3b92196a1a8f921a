/*
 * Receives the local broadcasts published by PassiveBluetoothProxy and forwards each one to the
 * single registered BluetoothListener. onReceive reads every possible extra up front, whatever the
 * action. It then switches on the action and calls the protected handler that invokes the matching
 * listener method. The listener is held only weakly, so once nothing else references it, it may be
 * collected, and events after that are dropped without error.
 */
package com.belnovel.mobile.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnovel.util.IntentExtras;
import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PassiveBluetoothReceiver extends BroadcastReceiver
{
	/**
	 * These key names must match the ones the proxy writes; the proxy refers to these constants,
	 * which keeps the two in step.
	 */
	public static final String PERIPHERALS_KEY = "peripherals";
	public static final String PERIPHERAL_KEY = "peripheral";
	public static final String RECORDS_KEY = "records";
	public static final String ERROR_KEY = "error";
	/**
	 * Starts empty, so get() returns null and events are ignored until a listener is set.
	 */
	private WeakReference<PassiveBluetoothManager.BluetoothListener> backgroundListener = new WeakReference(null);

	public PassiveBluetoothReceiver(PassiveBluetoothManager.BluetoothListener listener)
	{
		this.setBackgroundBluetoothListener(listener);
	}

	static IntentFilter getIntentFilter()
	{
		return PassiveBluetoothProxy.createIntentFilter();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Null input is ignored rather than dispatched.
		if (context == null || intent == null)
		{
			return;
		}

		// Extras not sent with a given action are still read here, but only the handler for that
		// action uses its own extras.
		final BluetoothPeripheral peripheral = (BluetoothPeripheral) intent.getSerializableExtra(PERIPHERAL_KEY);
		final HashSet<BluetoothPeripheral> peripherals = IntentExtras.getExtra(intent, PERIPHERALS_KEY, (new HashSet<BluetoothPeripheral>()).getClass());
		final ArrayList<Record> records = IntentExtras.getExtra(intent, RECORDS_KEY, (new ArrayList<Record>()).getClass());
		final BluetoothPeripheralController.BluetoothError error = (BluetoothPeripheralController.BluetoothError) intent.getSerializableExtra(ERROR_KEY);

		// Switching on a String requires a non-null action. Actions not listed, such as
		// ACTION_DISCONNECTED, do nothing.
		switch (intent.getAction())
		{
			case PassiveBluetoothProxy.ACTION_START_SCAN:
				onScanStarted(peripherals);
				break;
			case PassiveBluetoothProxy.ACTION_STOP_SCAN:
				onScanStopped();
				break;
			case PassiveBluetoothProxy.ACTION_READY_TO_READ:
				onReadyToRead(peripheral);
				break;
			case PassiveBluetoothProxy.ACTION_READ_SUCCESS:
				onRecordsCaptured(peripheral, records);
				break;
			case PassiveBluetoothProxy.ACTION_READ_FAIL:
				onReadFailed(peripheral, error);
				break;
		}
	}

	/**
	 * Each handler looks up the weak reference at call time, so a listener set or cleared between
	 * events takes effect on the next event.
	 */
	protected void onRecordsCaptured(final BluetoothPeripheral peripheral, final List<Record> records)
	{
		final PassiveBluetoothManager.BluetoothListener listener = backgroundListener.get();
		if (listener != null)
		{
			listener.onSuccess(peripheral, records);
		}
	}

	protected void onReadFailed(final BluetoothPeripheral peripheral, final BluetoothPeripheralController.BluetoothError error)
	{

		final PassiveBluetoothManager.BluetoothListener listener = backgroundListener.get();
		if (listener != null)
		{
			listener.onFail(peripheral, error);
		}
	}

	protected void onReadyToRead(final BluetoothPeripheral peripheral)
	{
		final PassiveBluetoothManager.BluetoothListener listener = backgroundListener.get();
		if (listener != null)
		{
			listener.onPeripheralDiscovered(peripheral);
		}
	}

	protected void onScanStarted(final Set<BluetoothPeripheral> peripherals)
	{
		final PassiveBluetoothManager.BluetoothListener listener = backgroundListener.get();
		if (listener != null)
		{
			listener.onBackgroundScanStart(peripherals);
		}
	}

	protected void onScanStopped()
	{
		final PassiveBluetoothManager.BluetoothListener listener = backgroundListener.get();
		if (listener != null)
		{
			listener.onBackgroundScanStop();
		}
	}

	/**
	 * Replaces any earlier listener; passing null stops delivery.
	 */
	public void setBackgroundBluetoothListener(final PassiveBluetoothManager.BluetoothListener backgroundListener)
	{
		this.backgroundListener = new WeakReference<>(backgroundListener);
	}
}
