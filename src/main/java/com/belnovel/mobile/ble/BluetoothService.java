package com.belnovel.mobile.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import com.belnovel.util.DebugLog;
import com.belnovel.util.IntentExtras;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Bluetooth Service is passed a set of Bluetooth peripherals,
 * Bluetooth Service handles setting up the BLE scanner
 * and initiates reading from each device.
 */

public class BluetoothService extends Service implements BluetoothPeripheralControllerListener {

	private HashSet<BluetoothPeripheral> peripherals;
	private PassiveBluetoothProxy proxy;
	private BluetoothLeScannerCompat bluetoothScanner;
	private ScanSettings scanSettings;
	private List<ScanFilter> scanFilters;
	private ExecutorService scanExecutor;
	private boolean scanning = false;
	private static final DebugLog log = new DebugLog(true);

	private final Map<BluetoothDevice, Date> deviceLastReadMap;
	private final Map<BluetoothDevice, BluetoothPeripheralController> bluetoothControllers;


	public BluetoothService() {
		scanSettings = new ScanSettings.Builder().setUseHardwareFilteringIfSupported(false).setUseHardwareCallbackTypesIfSupported(true).setUseHardwareBatchingIfSupported(true).setMatchOptions(3000L, 3000L).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
		scanning = false;
		scanExecutor = Executors.newCachedThreadPool();
		peripherals = new HashSet<>();
		deviceLastReadMap = new HashMap<>();
		bluetoothControllers = new ConcurrentHashMap<>();
	}

	/**
	 * Initialize the BLE Scanner
	 */
	@Override
	public void onCreate() {
		BelnovelMobile.getInstance().initialize(getApplicationContext());
		bluetoothScanner = BluetoothLeScannerCompat.getScanner();
		proxy = new PassiveBluetoothProxy(getApplicationContext());

		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothBroadcastReceiver, filter);
	}



	/**
	 * Start Scanning for the desired peripheral
	 *
	 * @param intent - Description of device to scan for and start scanning for.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		log.debug("BluetoothService onStartCommand");

		if(intent != null) {
			//Handle any peripherals delayed from the calling application
			handleIntentDelays(intent);

			//Handle Peripherals
			handleIntentPeripherals(intent);
		}
		else {
			log.warn("BluetoothService was passed a null intent... ignoring...");
		}


		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		log.debug("BelnovelBluetoothService onDestroy()");
		cleanup();
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
		// Create an intent specifying how this service restarts

		Intent ourIntent = new Intent(this, BluetoothService.class);
		ourIntent.putExtra(PassiveBluetoothManager.INTENT_KEY_PERIPHERALS, peripherals);    //pass the peripherals along

		PendingIntent pendingIntent = PendingIntent.getService(this, 0, ourIntent, 0);
		AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Schedule the alarm to go off in one second
		alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void handleIntentDelays(Intent intent) {
		BluetoothDevice[] delayedDevices = IntentExtras.getArrayExtra(intent, PassiveBluetoothManager.INTENT_KEY_PERIPHERALS_TO_DELAY, BluetoothDevice.class, BluetoothDevice[].class);

		if (delayedDevices != null) {
			for (BluetoothDevice device : delayedDevices)
				setLastTimeRead(device);
		}
	}

	public void handleIntentPeripherals(Intent intent) {
		@SuppressWarnings("unchecked")
		HashSet<BluetoothPeripheral> intentPeripherals = (HashSet<BluetoothPeripheral>) IntentExtras.getExtra(intent, PassiveBluetoothManager.INTENT_KEY_PERIPHERALS, peripherals.getClass());

		synchronized (peripherals) {
			peripherals.clear();
			if (intentPeripherals != null)
				peripherals.addAll(intentPeripherals);
		}

		if (intentPeripherals != null && !intentPeripherals.isEmpty()) {
			log.debug("Starting scan...");
			startScanning();
		}
		else {
			log.debug("Peripherals are either null or empty. Stopping scan...");
			stopScan();
		}

	}

	/**
	 * Start the BLE Scanner
	 */
	@SuppressWarnings("MissingPermission")
	public void startScanning() {
		stopScan();

		if (checkBluetoothPermissions()) {
			try {
				setScanFilters(peripherals);
				bluetoothScanner.startScan(scanFilters, scanSettings, scanCallback);
				scanning = true;
				proxy.notifyStartScan(peripherals);
				log.debug("Scanning for peripherals!");
			}
			catch (Exception e) {
				log.exception(e);
			}
		} else {
			log.debug("Bluetooth Permissions required!");
			proxy.notifyReadFail(null, BluetoothPeripheralController.BluetoothError.InvalidPermissions);
		}
	}

	@SuppressWarnings("MissingPermission")
	public void stopScan() {
		if (checkBluetoothPermissions() && scanning) {
			log.debug("Stopping BLE Scan");
			bluetoothScanner.stopScan(scanCallback);
			scanning = false;
			proxy.notifyStopScan();
		}
	}

	/**
	 * Sets the Scan Filters with the broadcasting service UUID and broadcasting name of each peripheral
	 *
	 * @param devices - The peripherals to scan for
	 */
	private void setScanFilters(Set<BluetoothPeripheral> devices) {
		scanFilters = new ArrayList<>();

		for(BluetoothPeripheral device : devices) {
			//Set the filter for UUID
			if (device.getBroadcastingServiceUUID() != null && !device.getBroadcastingServiceUUID().isEmpty()) {

				ParcelUuid parcelUUID;
				//If the UUID is only 4 characters...
				if(device.getBroadcastingServiceUUID().length() == 4) {
					//We need a standard ParcelUUID format. So need to transform it
					parcelUUID = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(device.getBroadcastingServiceUUID());
				}
				else {
					parcelUUID = ParcelUuid.fromString(device.getBroadcastingServiceUUID());
				}

				ScanFilter filter = new ScanFilter.Builder().setServiceUuid(parcelUUID).build();
				scanFilters.add(filter);
			}

			//Set the filter for Device Name
			if (device.getBroadcastingName() != null)
				scanFilters.add(new ScanFilter.Builder().setDeviceName(device.getBroadcastingName()).build());
		}
	}




	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			super.onScanResult(callbackType, result);
			if(!scanExecutor.isShutdown()) {
				scanExecutor.execute(new Runnable() {
					@Override
					public void run() {
						BluetoothService.this.processScanResult(result);
					}
				});
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			if(!scanExecutor.isShutdown()) {
				for (final ScanResult result : results) {
					scanExecutor.execute(new Runnable() {
						@Override
						public void run() {
							BluetoothService.this.processScanResult(result);
						}
					});
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			log.debug("Scan failed. Error code " + errorCode);
		}
	};


	/**
	 * @param scanResult - The most recent Scan Result.
	 *                   Process the scanResult to process the ScanRecord data.
	 */
	private void processScanResult(ScanResult scanResult) {

		synchronized (bluetoothControllers) {

			if (!bluetoothControllers.containsKey(scanResult.getDevice())) {

				if (checkLastReadTime(scanResult.getDevice())) {
					//Make sure the scan record is not null
					if (scanResult.getScanRecord() == null) {
						log.debug("Scan record was null");
					}
					//Make sure we have a device name
					else if (scanResult.getDevice().getName() == null && scanResult.getScanRecord().getDeviceName() == null) {
						log.debug("Bluetooth device name was null");
					}
					//then process the Scan Record
					else {
						processScanRecord(scanResult.getDevice(), scanResult.getScanRecord());
					}
				}

				else {
					log.debug("Device used in the last 15 seconds. Skipping");
				}
			} else {
				log.debug("Already created controller for peripheral. Skipping");
			}

		}
	}

	/**
	 * If it's been less than 15 seconds since the last read by the same device, return false,
	 * otherwise return true
	 *
	 * @param device - The Bluetooth Device to check against the last read map
	 * @return - True if it has not been used in the last 15 seconds, false otherwise
	 */
	private boolean checkLastReadTime(BluetoothDevice device) {
		boolean canRead;
		synchronized (deviceLastReadMap) {
			if (deviceLastReadMap.containsKey(device) && (deviceLastReadMap.get(device).getTime() + 15000) > new Date().getTime()) {
				canRead = false;
			} else {
				canRead = true;
			}
		}
		return canRead;
	}


	/**
	 * Find the peripheral matching the scan record's device name and start reading from it
	 *
	 * @param scanRecord - Scan Record to process
	 */
	private void processScanRecord(BluetoothDevice device, ScanRecord scanRecord) {
		log.debug("Processing scan result");
			BluetoothPeripheral peripheral = getPeripheralFromBluetoothDevice(scanRecord.getDeviceName());

			if (peripheral != null) {
				log.debug("Found peripheral " + peripheral.getPeripheralID() + " from bluetooth scan result");
				BluetoothPeripheralController controller = new BluetoothPeripheralController();

				synchronized (bluetoothControllers) {
					bluetoothControllers.put(device, controller);
					controller.readFromPeripheral(peripheral, BluetoothService.this);
				}

				log.debug("Created bluetooth Controller for " + device.getAddress());
			}
	}

	private BluetoothPeripheral getPeripheralFromBluetoothDevice(String deviceName) {
		BluetoothPeripheral foundPeripheral = null;

		if(deviceName != null) {
			synchronized (peripherals) {
				for (BluetoothPeripheral peripheral : peripherals) {
					if (peripheral.matchesRegexPattern(deviceName)) {
						foundPeripheral = peripheral;
						break;
					}
				}
			}
		}

		return foundPeripheral;
	}

	/**
	 * Add a bluetooth device to the last read map
	 *
	 * @param bluetoothPeripheralController - The controller of the device that just read
	 */
	private void setLastTimeRead(BluetoothPeripheralController bluetoothPeripheralController) {
		BluetoothDevice device = getBluetoothDeviceFromController(bluetoothPeripheralController);
		synchronized (deviceLastReadMap) {
			if (device != null) {
				deviceLastReadMap.put(device, new Date());
			}
		}
	}

	/**
	 * Add a bluetooth device to the last read map
	 * Only used when a list of devices to be delayed is passed in
	 *
	 * @param device - The device to delay
	 */
	private void setLastTimeRead(BluetoothDevice device) {
		synchronized (deviceLastReadMap) {
			deviceLastReadMap.put(device, new Date());
		}
	}


	/**
	 * Get the bluetooth device from the map of bluetooth controllers
	 *
	 * @param bluetoothPeripheralController - The controller to look up
	 * @return The bluetoothDevice who's controller matches the passed in controller
	 */
	private BluetoothDevice getBluetoothDeviceFromController(BluetoothPeripheralController bluetoothPeripheralController) {
		synchronized (bluetoothControllers) {
			for (Map.Entry<BluetoothDevice, BluetoothPeripheralController> e : bluetoothControllers.entrySet()) {
				if (e.getValue().equals(bluetoothPeripheralController))
					return e.getKey();
			}
		}
		return null;
	}

	/**
	 * Removes the passed in BluetoothPeripheralController from the Map
	 *
	 * @param peripheralController - The controller to remove
	 */
	private void removePeripheralController(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral) {
		synchronized (bluetoothControllers) {
			if (getBluetoothDeviceFromController(peripheralController) != null) {
				if (bluetoothControllers.remove(getBluetoothDeviceFromController(peripheralController)) == null) {
					log.debug("Could not remove BluetoothController for " + peripheral.getPeripheralID());
				} else {
					log.debug("Removed BluetoothController for " + peripheral.getPeripheralID());
				}
			}
		}
	}


	/**
	 * Below API 23 permissions are granted at install time.
	 * On API 23+ the Bluetooth, Bluetooth admin and coarse location permissions must all be granted.
	 *
	 * @return true if the permissions needed for scanning are granted
	 */
	@TargetApi(23)
	private boolean checkBluetoothPermissions() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
							|| checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
								&& checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
								&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Bluetooth Peripheral Controller Listener interface methods
	 */


	@Override
	public void onPeripheralDiscovered(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral) {
		log.info("Peripheral " + peripheral.getPeripheralID() + " is ready to read in the background");
		proxy.notifyReadyToRead(peripheral);
	}


	@Override
	public boolean onSuccess(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral, List<Record> records) {
		log.debug("Received records from Peripheral " + peripheral.getPeripheralID());
		proxy.notifyReadSuccess(records, peripheral);
		setLastTimeRead(peripheralController);
		removePeripheralController(peripheralController, peripheral);

		return true;
	}

	@Override
	public void onFail(BluetoothPeripheralController peripheralController, BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) {
		log.debug("Reading failed for peripheral " + peripheral.getPeripheralID() + ": " + error.getMessage());
		proxy.notifyReadFail(peripheral, error);
		removePeripheralController(peripheralController, peripheral);
	}

	private void cleanup() {
		stopScan();
		synchronized (bluetoothControllers) {
			for(BluetoothPeripheralController controller : bluetoothControllers.values()) {
				controller.cancel();
			}

			bluetoothControllers.clear();
		}
		scanExecutor.shutdown();
		unregisterReceiver(bluetoothBroadcastReceiver);
	}

	// Stops scanning when the Bluetooth adapter turns off and restarts it when it turns on.
	private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					stopScan();
				}
				else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					startScanning();
				}
			}
		}
	};

}
