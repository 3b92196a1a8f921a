package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PassiveBluetoothManager
{
	static final String INTENT_KEY_PERIPHERALS = "peripherals";
	static final String INTENT_KEY_PERIPHERALS_TO_DELAY = "peripheralsToDelay";

	private static final PassiveBluetoothReceiver receiver = new PassiveBluetoothReceiver(null);
	private final Set<BluetoothPeripheralController> foregroundBluetoothControllers = new HashSet<>();

	private PassiveBluetoothManager()
	{
		LocalBroadcastManager.getInstance(BelnovelMobile.getApplicationContext()).registerReceiver(receiver, PassiveBluetoothReceiver.getIntentFilter());
	}

	private static class BluetoothInstanceHolder
	{
		private static final PassiveBluetoothManager INSTANCE = new PassiveBluetoothManager();
	}

	/**
	 * <br/>Method: getInstance
	 * <br/>Description: Returns the shared {@link PassiveBluetoothManager}. It keeps track of the foreground Bluetooth controllers and starts scanning in the background
	 * once no foreground Bluetooth controller is registered.  If you set a passive listener, passive Bluetooth events are sent to that listener.  <br/>
	 * <br/>NOTE: You should add/remove passive peripherals using {@link #setPassivePeripherals(Set)}.
	 * <br/>
	 * @return The PassiveBluetoothManager
	 */
	public static PassiveBluetoothManager getInstance()
	{
		return BluetoothInstanceHolder.INSTANCE;
	}

	/**
	 * <br/>Method: setBluetoothListener
	 * <br/>Description: Sets a listener that will be alerted whenever a passive Bluetooth event occurs such as a scan starting or stopping or records being read.
	 * <br/>
	 * @param listener The listener that contains callbacks for listening to Bluetooth activity.
	 */
	public void setBluetoothListener(final BluetoothListener listener)
	{
		receiver.setBackgroundBluetoothListener(listener);
	}

	/**
	 * <br/>Method: getPassivePeripherals
	 * <br/>Description: Retrieves a set of {@link BluetoothPeripheral} that will be scanned for "passively" in the background while not actively scanning/reading in a foreground activity
	 * <br/>
	 * @return A  {@link Set} of type {@link BluetoothPeripheral}
	 */
	public Set<BluetoothPeripheral> getPassivePeripherals()
	{
		return BLESharedPrefsManager.getPassivePeripherals();
	}

	/**
	 * <br/>Method: setPassivePeripherals
	 * <br/>Description: Sets a set of {@link BluetoothPeripheral} that will be "passively" scanned for in the background.  If your peripheral set is not empty and there is not an actively foreground scanning controller ({@link BluetoothPeripheralController}), a {@link BluetoothService} will automatically start; otherwise background scanning is stopped
	 * <br/>
	 * @param passivePeripherals A Set of {@link BluetoothPeripheral}
	 */
	public void setPassivePeripherals(final Set<BluetoothPeripheral> passivePeripherals)
	{
		BLESharedPrefsManager.setPassivePeripherals(passivePeripherals);

		if (passivePeripherals != null && passivePeripherals.size() > 0)
		{
			startScanningInBackground();
		}
		else
		{
			stopScanningInBackground();
		}
	}

	void startScanningInBackground()
	{
		synchronized (foregroundBluetoothControllers)
		{
			if (foregroundBluetoothControllers.size() == 0)
			{
				final Intent intent = new Intent(BelnovelMobile.getApplicationContext(), BluetoothService.class);

				intent.putExtra(INTENT_KEY_PERIPHERALS, (Serializable) BLESharedPrefsManager.getPassivePeripherals());
				BelnovelMobile.getApplicationContext().startService(intent);

			}
		}
	}

	void addBackgroundDelay(final BluetoothDevice... device)
	{
		final Intent intent = new Intent(BelnovelMobile.getApplicationContext(), BluetoothService.class);
		intent.putExtra(INTENT_KEY_PERIPHERALS_TO_DELAY, device);
		BelnovelMobile.getApplicationContext().startService(intent);
	}

	void stopScanningInBackground()
	{
		synchronized (foregroundBluetoothControllers)
		{
			final Intent intent = new Intent(BelnovelMobile.getApplicationContext(), BluetoothService.class);
			BelnovelMobile.getApplicationContext().stopService(intent);
		}
	}

	void registerForegroundBluetoothController(final BluetoothPeripheralController bluetoothController)
	{
		synchronized (foregroundBluetoothControllers)
		{
			foregroundBluetoothControllers.add(bluetoothController);

			if (foregroundBluetoothControllers.size() > 0)
			{
				stopScanningInBackground();
			}
		}
	}

	void unregisterForegroundBluetoothController(final BluetoothPeripheralController bluetoothController)
	{
		synchronized (foregroundBluetoothControllers)
		{
			foregroundBluetoothControllers.remove(bluetoothController);
			if (bluetoothController.bluetoothController != null && !bluetoothController.bluetoothController.records.isEmpty() && bluetoothController.bluetoothController.bluetoothDevice.getBluetoothDevice() != null)
			{
				addBackgroundDelay(bluetoothController.bluetoothController.bluetoothDevice.getBluetoothDevice());
			}

			if (foregroundBluetoothControllers.size() == 0)
			{
				startScanningInBackground();
			}
		}
	}

	List<BluetoothPeripheralController> getForegroundBluetoothControllers()
	{
		synchronized (foregroundBluetoothControllers)
		{
			return new ArrayList<>(foregroundBluetoothControllers);
		}
	}

	public interface BluetoothListener
	{
		/**
		 * <br/>Method: onBackgroundScanStart
		 * <br/>Description: Called when the background scan has started for the set of peripherals that are passive
		 *
		 * @param peripherals The BluetoothPeripherals that are being scanned for
		 */
		void onBackgroundScanStart(final Set<BluetoothPeripheral> peripherals);

		/**
		 * <br/>Method: onBackgroundScanStop
		 * <br/>Description: Called when the background scan stopped
		 */
		void onBackgroundScanStop();

		/**
		 * <br/>Method: onPeripheralDiscovered
		 * <br/>Description: Called when a {@link BluetoothPeripheral} is ready to be read
		 *
		 * @param peripheral The BluetoothPeripheral that is ready to be read
		 */
		void onPeripheralDiscovered(final BluetoothPeripheral peripheral);

		/**
		 * <br/>Method: onSuccess
		 * <br/>Description: The callback that is called upon a successful read from the peripheral defined by {@link BluetoothPeripheral}
		 *
		 * @param peripheral The BluetoothPeripheral that just completed a successful read
		 * @param records    List of {@link Record} objects successfully read from the peripheral device
		 */
		void onSuccess(final BluetoothPeripheral peripheral, final List<Record> records);

		/**
		 * <br/>Method: onFail
		 * <br/>Description: The callback that is called upon a failed read from the peripheral defined by {@link BluetoothPeripheral}
		 *
		 * @param peripheral The BluetoothPeripheral whose read failed
		 * @param error      The {@link BluetoothPeripheralController.BluetoothError} enum that represents the error code
		 */
		void onFail(final BluetoothPeripheral peripheral, final BluetoothPeripheralController.BluetoothError error);
	}
}
