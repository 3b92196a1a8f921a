/*
 * Publishes passive Bluetooth events as local broadcasts inside the app process. Each notify
 * method builds an Intent whose action is one of the ACTION constants and attaches its payload
 * under keys defined by PassiveBluetoothReceiver. It then sends the Intent through the
 * LocalBroadcastManager chosen at construction. createIntentFilter supplies the matching filter,
 * so a registered receiver can map each action back to a listener callback. Nothing is sent when
 * the application context or the manager is null.
 */
package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class PassiveBluetoothProxy
{
	/**
	 * createIntentFilter does not add this action, so receivers registered with that filter do not
	 * get it.
	 */
	static final String ACTION_DISCONNECTED = "com.belnovel.mobile.bluetooth.read_disconnected";
	static final String ACTION_READY_TO_READ = "com.belnovel.mobile.bluetooth.read_ready";
	static final String ACTION_START_SCAN = "com.belnovel.mobile.bluetooth.scan_start";
	static final String ACTION_STOP_SCAN = "com.belnovel.mobile.bluetooth.scan_stop";
	static final String ACTION_READ_SUCCESS = "com.belnovel.mobile.bluetooth.read_success";
	static final String ACTION_READ_FAIL = "com.belnovel.mobile.bluetooth.read_fail";

	private final LocalBroadcastManager broadcastManager;

	/**
	 * Uses the application-wide context. The overload below lets a caller supply its own context
	 * instead.
	 */
	PassiveBluetoothProxy()
	{
		broadcastManager = LocalBroadcastManager.getInstance(BelnovelMobile.getApplicationContext());
	}

	PassiveBluetoothProxy(Context context)
	{
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}

	static IntentFilter createIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_STOP_SCAN);
		intentFilter.addAction(ACTION_READY_TO_READ);
		intentFilter.addAction(ACTION_START_SCAN);
		intentFilter.addAction(ACTION_READ_SUCCESS);
		intentFilter.addAction(ACTION_READ_FAIL);
		return intentFilter;
	}

	/**
	 * A HashSet is Serializable, so it can travel as an Intent extra. The receiver reads it back
	 * as a HashSet.
	 */
	void notifyStartScan(HashSet<BluetoothPeripheral> passivePeripherals)
	{
		final Intent intent = new Intent(PassiveBluetoothProxy.ACTION_START_SCAN);
		intent.putExtra(PassiveBluetoothReceiver.PERIPHERALS_KEY, passivePeripherals);

		this.sendLocalBroadcast(intent);
	}

	void notifyStopScan()
	{
		final Intent intent = new Intent(PassiveBluetoothProxy.ACTION_STOP_SCAN);
		this.sendLocalBroadcast(intent);
	}

	void notifyReadyToRead(final Peripheral peripheral)
	{
		final Intent intent = new Intent(PassiveBluetoothProxy.ACTION_READY_TO_READ);
		// The receiver casts this extra to BluetoothPeripheral, so the object passed here must be
		// one at runtime.
		intent.putExtra(PassiveBluetoothReceiver.PERIPHERAL_KEY, peripheral);
		this.sendLocalBroadcast(intent);
	}

	void notifyReadSuccess(final List<Record> records, final Peripheral peripheral)
	{
		final Intent intent = new Intent(PassiveBluetoothProxy.ACTION_READ_SUCCESS);
		// Copying into a new ArrayList gives a Serializable list, which the receiver reads back as
		// an ArrayList. Later changes to the caller's list do not reach the Intent.
		intent.putExtra(PassiveBluetoothReceiver.RECORDS_KEY, new ArrayList(records));
		intent.putExtra(PassiveBluetoothReceiver.PERIPHERAL_KEY, peripheral);
		this.sendLocalBroadcast(intent);
	}

	void notifyReadFail(final Peripheral peripheral, final BluetoothPeripheralController.BluetoothError errorCode)
	{
		final Intent intent = new Intent(PassiveBluetoothProxy.ACTION_READ_FAIL);
		intent.putExtra(PassiveBluetoothReceiver.PERIPHERAL_KEY, peripheral);
		// The error enum is sent as a Serializable extra, and the receiver casts it back.
		intent.putExtra(PassiveBluetoothReceiver.ERROR_KEY, errorCode);
		this.sendLocalBroadcast(intent);
	}

	/**
	 * This method sends the supplied broadcast intent using an instance variable
	 * of the <code>LocalBroadcastManager</code> if the application context and the manager are available
	 *
	 * @param intent intent which needs to be broadcast
	 */
	private void sendLocalBroadcast(@NonNull Intent intent)
	{
		// Both the application context and the manager must be present, or the event is dropped
		// silently.
		if (BelnovelMobile.getApplicationContext() != null && broadcastManager != null)
		{
			this.broadcastManager.sendBroadcast(intent);
		}
	}
}
