/*
 * Runs one BLE operation against a configured peripheral through a fixed chain. The chain checks
 * the session and the adapter, runs a filtered scan, opens a GATT connection through RxAndroidBle,
 * optionally bonds, then discovers services and reads, writes or subscribes to characteristics.
 * Each asynchronous step ends in an overridable hook (onGattConnected, onServicesDiscovered,
 * onCharacteristicRead and the rest), so subclasses decide the next step and finish with
 * handleSuccess or handleError. The shared state is the current peripheral, the found device, the
 * controller state, the records list, one composite of Rx subscriptions and a main-thread Handler
 * for delayed work. handleSuccess and handleError both end in haltOperation, which resets all of
 * it for a later run.
 */
package com.belnovel.mobile.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble.exceptions.BleGattException;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;
import com.belnovel.util.DebugLog;
import com.belnovel.mobile.PackageAccess;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.ble.BluetoothPeripheralController.BluetoothError;
import com.belnovel.mobile.record.Record;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Abstract base: subclasses supply operation() and override the empty hooks at the end of the
 * class. By itself the base class only connects after onPeripheralFound and starts discovery after
 * onPeripheralBonded.
 */
@TargetApi(22)
// Contains the workflow and integration with the bluetooth controller
abstract class BluetoothController
{
    // - Error Codes for specific Notifications -------------------------------

    static final int NOTIFICATION_TIMEOUT_ERROR = 8;
    /**
     * Compared with BleGattException.getStatus() in handleThrowable; a GATT failure carrying this
     * status is treated as an expected disconnect and produces no error callback.
     */
    static final int NOTIFICATION_DISCONNECT_ERROR = 19;

    // - Defines the mode the controller is in
    enum ControllerMode
    {
        /**
         * READ makes handleSuccess demand at least one record; SCAN lets it succeed with an empty
         * list.
         */
        SCAN, READ
    }

    /**
     * Progress marker. This class sets INACTIVE, WAITING, SCANNING, CONNECTING_BONDED,
     * DISCOVERING_SERVICES and LISTENING, and checks INACTIVE in cancelOperation and CONNECTING in
     * handlePairReceiver.
     */
    enum ControllerState
    {
        INACTIVE, WAITING, SCANNING, CONNECTING, CONNECTING_BONDED, DISCOVERING_SERVICES, DISCOVERING_CHARACTERISTICS, LISTENING, READING, RETRYING
    }

    /**
     * Starts INACTIVE in the constructor and returns to INACTIVE in haltOperation. Go through the
     * synchronized getState and setState, because receivers, the main-thread Handler and Rx
     * subscriptions all change it.
     */
    private ControllerState state;

    // - Attributes -----------------------------------------------------------
    protected static final DebugLog Log = new DebugLog(true);

    /**
     * Passed to retry() in discoverRxServices: a failed discovery is resubscribed up to 2 more
     * times, so there are 3 attempts at most before the error reaches handleThrowable.
     */
    protected final int DISCOVERED_SERVICES_READING_RETRIES_ALLOWED = 2;

    // Operation
    protected BluetoothPeripheral bluetoothPeripheral;

    /**
     * handleSuccess hands the listener a copy of this list, and cleanup empties it at the end of
     * every run.
     */
    protected final List<Record> records = new ArrayList<>();
    /**
     * Receives onPeripheralFound, onSuccess and onFail. cleanup sets it to null, so after a halt
     * no further callbacks reach it until it is set again.
     */
    protected BluetoothControllerListener bluetoothControllerListener;

    private List<ScanFilter> scanFilters;

    /**
     * Created by registerCommonFilters or registerBondReceiver. The same field is unregistered in
     * cleanup and before each replacement.
     */
    private RxBondReceiver belnovelPairReceiver;
    protected RxBleClient client;
    /**
     * Nordic compat scanner, handed to RxScanSubscriber each time the scan observable is built.
     */
    protected BluetoothLeScannerCompat leScanner;

    /**
     * Bound to the main looper in the constructor, so the delayed scan start and the operation
     * timeout both run on the main thread.
     */
    protected Handler mHandler = null;
    /**
     * Posted by belnovelConnectGatt; removeOperationTimeout cancels the pending post and drops the
     * reference.
     */
    protected Runnable operationTimeout = null;

    /**
     * Milliseconds that connectRxGatt waits, through delaySubscription, before the first connect.
     * Retries inside that chain do not wait again.
     */
    protected int delayBeforeCallingConnectGatt = 100;
    /**
     * Argument to retry() in connectRxGatt: 1 means one resubscription after a failed connect, so
     * 2 attempts in all.
     */
    protected int numberOfGattConnectRetriesAllowed = 1;
    /**
     * Milliseconds of delaySubscription in discoverRxServices. Retry sits after the delay, so each
     * retry waits again; with 0 there is no wait at all.
     */
    protected int delayBeforeCallingDiscoverSevicesInMs = 0;

    /**
     * Guard in onPeripheralFound so only the first matching scan result starts a connection; reset
     * by startScan and cleanup.
     */
    boolean peripheralFound = false;

    /**
     * Chosen by each subclass; handleSuccess treats READ with no records as a NoReading failure.
     */
    protected abstract ControllerMode operation();

    // - Constructors ---------------------------------------------------------
    protected BluetoothController(RxBleClient deviceInterface)
    {
        super();
        // Feature gate: when the BLE feature is not granted, throwAccessException runs before any
        // field is assigned.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE))
        {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }
        state = ControllerState.INACTIVE;
        client = deviceInterface;
        leScanner = BluetoothLeScannerCompat.getScanner();
        // The Handler uses the main looper whatever thread builds the controller.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Looks the device up in the RxBleClient by MAC address, giving the RxBleDevice form that the
     * connect and GATT methods take.
     */
    protected RxBleDevice getRxDevice(BluetoothDevice bluetoothDevice)
    {
        return client.getBleDevice(bluetoothDevice.getAddress());
    }

    /**
     * Takes the client from the app-wide BluetoothManager for the application context, then runs
     * the same access check and setup as the main constructor.
     */
    protected BluetoothController()
    {
        this(BluetoothManager.getInstance(BelnovelMobile.getApplicationContext()).getClient());
    }

    // - Listener -------------------------------------------------------------
    void setBluetoothControllerListener(BluetoothControllerListener bluetoothControllerListener)
    {
        this.bluetoothControllerListener = bluetoothControllerListener;
    }

    // - Accessors -------------------------------------------------------------

    synchronized ControllerState getState()
    {
        return state;
    }

    synchronized void setState(ControllerState state)
    {
        this.state = state;
    }

    /**
     * The peripheral's interval is cut by intValue and widened to long; callers treat it as
     * seconds, as in the scan timeout in prepareScan. If the stored value is a floating type, 12.9
     * becomes 12.
     */
    protected long getConnectionTimeoutInterval()
    {
        return getBluetoothPeripheral().getConnectionTimeoutInterval().intValue();
    }

    // - Scanning -------------------------------------------------------------

    protected boolean isCorrectPeripheral(@NonNull RxBleDevice device, @NonNull byte[] advertisementData)
    {
        // Parses the raw advertisement bytes. A null record makes the whole check false, even when
        // the device name would match.
        CompatScanRecord scanRecord = CompatScanRecord.parseFromBytes(advertisementData);

        boolean correctName = false;
        // The advertised name is tried first; when it is missing or fails the pattern, the name
        // known for the device is tried. For example, an advertised name that fails still passes
        // if device.getName() matches.
        if (scanRecord != null && ((scanRecord.getDeviceName() != null && isCorrectName(scanRecord.getDeviceName())) || isCorrectName(device.getName())))
        {
            // The service check applies only when both sides have something: the advertisement
            // lists service UUIDs and the peripheral defines a broadcasting service UUID string.
            // In that case the peripheral's service must be in the advertised list.
            if (scanRecord.getServiceUuids() != null && !scanRecord.getServiceUuids().isEmpty() && !getBluetoothPeripheral().getBroadcastingServiceUUID().isEmpty())
            {
                Log.debug("Name matches!");
                if (scanRecord.getServiceUuids().contains(new ParcelUuid(getBluetoothPeripheral().getBroadcastingService())))
                {
                    correctName = true;
                }
            }
            else
            {
                correctName = true; // No advertised services, or none to look for: the name match is enough.
            }
        }

        return correctName;
    }

    protected boolean isCorrectName(String name)
    {
        // Null names never match; otherwise the peripheral's regular expression decides through
        // matchesRegexPattern.
        return name != null && getBluetoothPeripheral().matchesRegexPattern(name);
    }

    protected String getBroadcastingServiceUUID()
    {
        return getBluetoothPeripheral().getBroadcastingServiceUUID();
    }

    /**
     * Entry point of an operation. It stores the peripheral first, since every later step reads
     * it, and moves to WAITING before any check.
     */
    protected void performOperationForPeripheral(BluetoothPeripheral peripheral)
    {
        bluetoothPeripheral = peripheral;
        setState(ControllerState.WAITING);

        User user = Session.getInstance().getUser();

        // An absent user or an empty user ID stops the run with NoUser before Bluetooth is
        // touched. handleError then halts, so the state goes back to INACTIVE.
        if (user == null || user.getBelnovelUserID().isEmpty())
        {
            handleError(BluetoothPeripheralController.BluetoothError.NoUser);
        }
        else
        {
            validateBluetoothState();
        }
    }

    // Check if bluetooth is turned on, and act accordingly
    void validateBluetoothState()
    {
        // Reads the adapter state twice: once to decide whether to go on at all, then to tell
        // TURNING_ON from ON.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (checkBluetoothState(btAdapter.getState()))
        {
            // Only STATE_TURNING_ON takes the delayed path through mHandler; STATE_ON scans at
            // once in the else branch.
            if (btAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)
            {
                // Wait 0.5 seconds before beginning scan
                Runnable beginScan = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        beginScan();
                    }
                };
                mHandler.postDelayed(beginScan, 500);
            }
            else
            {
                beginScan();
            }
        }
        else
        {
            // Any state other than ON or TURNING_ON ends the operation with BluetoothTurnedOff.
            handleError(BluetoothError.BluetoothTurnedOff);
        }
    }

    /**
     * Returns true only for STATE_ON and STATE_TURNING_ON; OFF, TURNING_OFF and any unknown value
     * give false.
     */
    boolean checkBluetoothState(int state)
    {
        switch (state)
        {
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_OFF:
                return false;
            case BluetoothAdapter.STATE_TURNING_ON:
            case BluetoothAdapter.STATE_ON:
                return true;
            default:
                return false;

        }
    }

    /**
     * Cancelling an INACTIVE controller does nothing. Otherwise the run fails with Cancelled,
     * which notifies the listener and halts.
     */
    protected void cancelOperation()
    {
        if (getState() != ControllerState.INACTIVE)
            handleError(BluetoothError.Cancelled);
    }

    protected void haltOperation()
    {
        // Logs the current stack at error level, so the caller that ended the operation can be
        // traced.
        Log.error(Arrays.toString(Thread.currentThread().getStackTrace()));
        // preHalt runs while the state still holds its old value, so an override can read it
        // before it becomes INACTIVE and cleanup drops the subscriptions.
        preHalt();

        setState(ControllerState.INACTIVE);
        Log.info("haltOperation  INACTIVE");
        cleanup();
    }

    protected void preHalt()
    { /* Override if needed */ }

    void removeOperationTimeout()
    {
        mHandler.removeCallbacks(operationTimeout);
        operationTimeout = null;
    }

    void removeProcessStateMachineError()
    { /* Override if needed */ }

    void cleanup()
    {
        // The pending timeout is removed first, so it cannot call handleError after the halt. The
        // hook and the scan are stopped next, then the receiver, flags, listener, subscriptions
        // and records are reset.
        removeOperationTimeout();
        removeProcessStateMachineError();
        stopScan();
        try
        {
            // Unregistering a receiver that was never registered, or is already gone, throws
            // IllegalArgumentException. That case is expected and only logged.
            BelnovelMobile.getApplicationContext().unregisterReceiver(belnovelPairReceiver);
        }
        catch (IllegalArgumentException e)
        {
            Log.info("belnovelPairReceiver not registered. OK.");
        }

        peripheralFound = false;
        // With the listener gone, an error raised later by a late callback is logged but reported
        // to nobody.
        bluetoothControllerListener = null;
        // clear() unsubscribes and removes every held subscription but keeps the composite usable.
        // unsubscribe() would make every later add() unsubscribe at once, and the next run would
        // get no callbacks.
        if (!clientSubscriptions.isUnsubscribed())
            clientSubscriptions.clear();
        // Records are cleared only after handleSuccess has passed its copy to the listener.
        records.clear();
    }

    /**
     * Maps a stream error to a BluetoothError and halts through handleError. The two disconnect
     * forms are treated as normal ends, and an RxBleException carries its own BluetoothError.
     */
    void handleThrowable(Throwable throwable)
    {
        Log.debug(new Exception(throwable));
        if (throwable instanceof BleGattException)
        {
            // Ignore Disconnect error
            BleGattException e = (BleGattException) throwable;
            // Only NOTIFICATION_DISCONNECT_ERROR is ignored. Every other GATT status, the value of
            // NOTIFICATION_TIMEOUT_ERROR included, becomes CommunicationFailure.
            if (e.getStatus() == NOTIFICATION_DISCONNECT_ERROR)
                ; //Expected disconnect
            else
                handleError(BluetoothError.CommunicationFailure);
        }
        else if (throwable instanceof BleDisconnectedException)
            ; //Expected disconnect: RxAndroidBle reports the peripheral's disconnect this way, onGattDisconnected follows
        else if (throwable instanceof TimeoutException)
            handleError(BluetoothError.ConnectionTimeout);
        else if (throwable instanceof RxBleException)
            handleError(((RxBleException) throwable).getError());
        else
            handleError(BluetoothError.CommunicationFailure);

    }

    /**
     * Notifies the listener first, then halts. Because haltOperation nulls the listener, a second
     * handleError in the same run reaches no one.
     */
    protected void handleError(BluetoothError error)
    {
        Log.error(Arrays.toString(Thread.currentThread().getStackTrace()));
        Log.error(error.getMessage());
        if (bluetoothControllerListener != null)
            bluetoothControllerListener.onFail(this, error);

        haltOperation();
    }

    protected void handleSuccess()
    {
        // A READ operation that gathered nothing becomes NoReading instead of success. The
        // listener gets a new ArrayList because the cleanup in haltOperation clears records right
        // after the call.
        if (records.isEmpty() && operation() == ControllerMode.READ)
            handleError(BluetoothError.NoReading);
        else
        {
            if (bluetoothControllerListener != null)
                bluetoothControllerListener.onSuccess(this, new ArrayList<>(records));

            haltOperation();
        }
    }

    // - Scanning -------------------------------------------------------------
    // Initiate a BLE scan for the device
    void beginScan()
    {
        Log.info("Beginning scan");
        // Marks SCANNING, then subscribes to the scan chain in startScan.
        setState(ControllerState.SCANNING);
        startScan();
    }

    protected void startScan()
    {
        //Scanning for a new peripheral
        Log.info("startScan");

        // Reset so a fresh scan can again accept its first match in onPeripheralFound.
        peripheralFound = false;
        // The subscription is kept in scanSubscription for stopScan and in clientSubscriptions for
        // cleanup. Each result reaching onNext has already passed isCorrectPeripheral and gone
        // through onPeripheralFound in prepareScan.
        scanSubscription = prepareScan().subscribe(
                new Action1<RxBleScanResult>()
                {
                    @Override
                    public void call(RxBleScanResult result)
                    {
                        onPeripheralScan(result.getBleDevice(), result.getScanRecord());
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        // Scan errors, including the TimeoutException from the timeout in
                        // prepareScan, go through handleThrowable, which turns a timeout into
                        // ConnectionTimeout.
                        handleThrowable(throwable);
                    }
                });
        clientSubscriptions.add(scanSubscription);
    }

    private Subscription scanSubscription;

    Observable<RxBleScanResult> createScanObservable()
    {
        // RxScanSubscriber drives the Nordic scanner with the peripheral and scanSettings. Each
        // ScanResult becomes an RxBleScanResult holding the RxBleDevice for the same MAC address,
        // the RSSI and the raw advertisement bytes that isCorrectPeripheral parses.
        return Observable.create(new RxScanSubscriber(leScanner, bluetoothPeripheral, scanSettings))
                .map(new Func1<ScanResult, RxBleScanResult>()
                {

                    @Override
                    public RxBleScanResult call(ScanResult val)
                    {
                        RxBleDevice rxDevice = client.getBleDevice(val.getDevice().getAddress());
                        return new RxBleScanResult(rxDevice, val.getRssi(), val.getScanRecord().getBytes());
                    }
                })
                .doOnNext(new Action1<RxBleScanResult>()
                {
                    @Override
                    public void call(RxBleScanResult result)
                    {
                        Log.debug(String.format("Processing scan result for device: %s", result.getBleDevice().getMacAddress()));
                        Log.debug(Arrays.toString(result.getScanRecord()));
                    }
                });
    }

    Observable<RxBleScanResult> prepareScan()
    {
        // Keeps only results that pass isCorrectPeripheral and calls onPeripheralFound for each of
        // them. The timeout sits after the filter, so advertisements that do not match do not
        // reset it. With an interval of 15, fifteen seconds without a match end the scan with
        // TimeoutException. The interval is read once, when this chain is built.
        return createScanObservable()
                .filter(new Func1<RxBleScanResult, Boolean>()
                {
                    @Override
                    public Boolean call(RxBleScanResult result)
                    {
                        return isCorrectPeripheral(result.getBleDevice(), result.getScanRecord());

                    }
                })
                .doOnNext(new Action1<RxBleScanResult>()
                {
                    @Override
                    public void call(RxBleScanResult result)
                    {
                        onPeripheralFound(result.getBleDevice(), result.getScanRecord());
                    }
                })
                .timeout(getConnectionTimeoutInterval(), TimeUnit.SECONDS);
    }

    Observable<RxBleDevice> prepareScanDevice()
    {
        // take(1) completes after the first matching device and unsubscribes from the scan.
        // onPeripheralFound still runs for that result through the doOnNext in prepareScan.
        return prepareScan()
                .take(1)
                .map(new Func1<RxBleScanResult, RxBleDevice>()
                {
                    @Override
                    public RxBleDevice call(RxBleScanResult scanResult)
                    {
                        return scanResult.getBleDevice();
                    }
                });
    }

    protected void stopScan()
    {
        Log.info("stopScan");
        // Does nothing when no scan is active. Otherwise it ends the scan, drops it from
        // clientSubscriptions and forgets it, so a second call is a no-op.
        if (scanSubscription != null && !scanSubscription.isUnsubscribed())
        {
            scanSubscription.unsubscribe();
            clientSubscriptions.remove(scanSubscription);
            scanSubscription = null;
        }
    }

    /**
     * Low-latency scanning. Hardware filtering is off in the Nordic library, so matching is
     * decided by isCorrectPeripheral on each result, while hardware callback types and batching
     * are used where supported.
     */
    ScanSettings scanSettings = new ScanSettings.Builder().setUseHardwareFilteringIfSupported(false).setUseHardwareCallbackTypesIfSupported(true).setUseHardwareBatchingIfSupported(true).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

    // - Connecting -----------------------------------------------------------

    protected void connectToBluetoothPeripheral(RxBleDevice device)
    {
        // A null device is ignored without an error. Otherwise a stale bond is removed when
        // persistent bonds are unsupported and the pair receiver is registered. Only then does the
        // GATT connection start, so no pairing or ACL broadcast for this attempt is missed.
        if (device != null)
        {
            removeUnsupportedPersistentBondInformation(device);
            registerCommonFilters();
            belnovelConnectGatt(device, false);
        }
    }

    protected void registerCommonFilters()
    {
        // Built from the bluetoothDevice field, which onPeripheralFound sets just before this
        // runs, and with no connection yet. One receiver object is registered four times, one
        // action each; a single unregisterReceiver later removes all four registrations.
        belnovelPairReceiver = new RxBondReceiver(BluetoothController.this, bluetoothDevice, null);
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
    }

    protected void createBond(RxBleDevice rxDevice, RxBleConnection connection)
    {
        // The bond receiver is registered before createBond so the BOND_STATE_CHANGED broadcast
        // for this request cannot be missed. BOND_BONDED then leads to onPeripheralBonded with
        // this connection.
        registerBondReceiver(rxDevice, connection);
        rxDevice.getBluetoothDevice().createBond();
    }

    private void registerBondReceiver(final RxBleDevice device, final RxBleConnection connection)
    {
        try
        {
            // Drops the common receiver. Once bonding starts, pairing-request and ACL broadcasts
            // are no longer handled; only bond state changes are watched.
            BelnovelMobile.getApplicationContext().unregisterReceiver(belnovelPairReceiver);
        }
        catch (IllegalArgumentException ioex)
        {
            Log.info("belnovelPairReceiver not registered. OK.");
        }
        belnovelPairReceiver = new RxBondReceiver(BluetoothController.this, device, connection);
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    protected void removeUnsupportedPersistentBondInformation(RxBleDevice rxDevice)
    {
        // supportsPersistentBondInformation returns true here, so a bond is removed only in
        // subclasses that return false.
        if (!supportsPersistentBondInformation())
        {
            Log.info("Removing bond....");
            if (rxDevice != null)
                removeBond(rxDevice);
        }
    }

    protected boolean requiresPin()
    {
        // Exact string checks: the manufacturer is upper-cased, but the release must equal the
        // listed string, so any other release for the same manufacturer gives false.
        return (Build.MANUFACTURER.toUpperCase().equals("SONY") && Build.VERSION.RELEASE.equals("5.1")) ||
               (Build.MANUFACTURER.toUpperCase().equals("LGE") && Build.VERSION.RELEASE.equals("5.1.1"));
    }

    protected boolean supportsPersistentBondInformation()
    {
        return true;
    }

    protected RxBleDevice getFromBondedList()
    {
        // Returns the first bonded device whose name matches the peripheral pattern, in the
        // client's iteration order, or null when none does.
        for (RxBleDevice device : client.getBondedDevices())
        {
            if (isCorrectName(device.getName()))
                return device;
        }

        return null;
    }

    boolean existsInBondedList(RxBleDevice device)
    {
        return client.getBondedDevices().contains(device);
    }

    protected boolean removeBond(RxBleDevice device)
    {
        boolean successful = false;

        // Only devices already in the bonded list are touched. removeBond is a hidden
        // BluetoothDevice method, so it is looked up and invoked by reflection; any Throwable from
        // that is logged at debug level and not rethrown. The result is false when the device is
        // not bonded.
        if (existsInBondedList(device))
        {
            try
            {
                Class<?> peripheralClass = Class.forName(BluetoothDevice.class.getCanonicalName());
                Method m = peripheralClass.getMethod("removeBond");
                m.invoke(device.getBluetoothDevice());
                Log.info("Cleared Pairing for " + device.getMacAddress());
            }
            catch (Throwable e)
            {
                Log.debug("Error un-pairing", e);
            }
            successful = true;
        }
        else
            Log.info("Unpair: no peripheral found for " + device.getMacAddress());
        return successful;
    }

    void handlePairReceiver(final RxBleDevice device, final RxBleConnection connection, String action, Intent intent)
    {
        // Dispatch for every broadcast the pair receiver gets. The device and connection are the
        // ones the receiver was built with, so connection is null for broadcasts received through
        // registerCommonFilters.
        Log.debug("PairReceiver received: " + action);

        switch (action)
        {

            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                pairingRequestHandler(intent);
                break;

            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // get the bond state
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                // Missing extras read as BluetoothDevice.ERROR, which matches no case below, so
                // such a broadcast is only logged.
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                Log.debug("PairReceiver, ACTION_BOND_STATE_CHANGED: bondState: " + bondState + " previousBondState: " + previousBondState);

                switch (bondState)
                {
                    // Bonding finished: the state becomes CONNECTING_BONDED, and
                    // onPeripheralBonded starts service discovery on the stored connection.
                    case BluetoothDevice.BOND_BONDED:
                        Log.debug("Bonded: now connecting");
                        setState(ControllerState.CONNECTING_BONDED);

                        onPeripheralBonded(device, connection);
                        break;

                    case BluetoothDevice.BOND_NONE:
                        // A fall from BONDING back to NONE is only logged; no error is raised
                        // here.
                        if (previousBondState == BluetoothDevice.BOND_BONDING)
                        {
                            Log.debug("BOND_STATE reverted.");
                            Log.debug("Peripheral not paired: now bonding");
                        }
                }
                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                // An ACL disconnect counts as a pairing failure only while the state is
                // CONNECTING; in any other state it is ignored here.
                if (getState() == ControllerState.CONNECTING)
                    handleError(BluetoothError.PairingFailure);
                break;

            default:
        }
    }

    void pairingRequestHandler(Intent intent)
    {
        // Answers a system pairing request without user input. The peripheral's PIN string is
        // encoded as UTF-8 and set, pairing is confirmed, and the hidden cancelPairingUserInput
        // method is invoked by reflection. Reflection failures are only printed.
        int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);

        Log.debug("PairReceiver, ACTION_PAIRING_REQUEST: pairing variant is " + pairingVariant);

        // The device comes from the broadcast, not from bluetoothDevice, so the PIN goes to
        // whichever device raised the request.
        BluetoothDevice peripheral = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        byte[] pin = getBluetoothPeripheral().getPinString().getBytes(StandardCharsets.UTF_8);
        Log.debug("Try to set the PIN");
        peripheral.setPin(pin);
        peripheral.setPairingConfirmation(true);
        try
        {
            Method cancelPairing = peripheral.getClass().getMethod("cancelPairingUserInput");
            cancelPairing.invoke(peripheral);
        }
        catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException iaex)
        {
            iaex.printStackTrace();
        }
    }

    protected Observable<RxBleConnection> connectRxGatt(RxBleDevice rxDevice, boolean useAutoConnect){

        // Operator order decides the behaviour. retry resubscribes only establishConnection, up to
        // numberOfGattConnectRetriesAllowed times. takeUntil ends the chain, and so the
        // connection, when disconnectSubject emits. delaySubscription waits
        // delayBeforeCallingConnectGatt ms once, before the first attempt. The timeout is in
        // peripheral seconds, and ConnectionSharingAdapter lets several subscribers share one
        // connection. Each emitted connection gets a state watcher through registerForDisconnect.
        return rxDevice.establishConnection(BelnovelMobile.getApplicationContext(), useAutoConnect)
                .retry(numberOfGattConnectRetriesAllowed)
                .takeUntil(disconnectSubject)
                .delaySubscription(delayBeforeCallingConnectGatt, TimeUnit.MILLISECONDS)
                .timeout(bluetoothPeripheral.getConnectionTimeoutInterval().intValue(), TimeUnit.SECONDS)
                .compose(new ConnectionSharingAdapter())
                .doOnNext(new Action1<RxBleConnection>()
                {
                    @Override
                    public void call(RxBleConnection connection)
                    {
                        registerForDisconnect(rxDevice, connection);
                    }
                });
    }

    // - Belnovel Connect  -----------------------------------------------------------

    protected void belnovelConnectGatt(RxBleDevice rxDevice, boolean useAutoConnect)
    {
        // Cancel reading if no response after readingTimeoutInterval
        operationTimeout = new Runnable()
        {
            @Override
            public void run()
            {
                handleError(BluetoothError.ConnectionTimeout);
            }
        };

        // Each connection emitted goes to onGattConnected with status 0, where subclasses
        // continue. Errors are mapped by handleThrowable and then logged again.
        clientSubscriptions.add(connectRxGatt(rxDevice, useAutoConnect)
                .subscribe(new Action1<RxBleConnection>()
                          {
                              @Override
                              public void call(final RxBleConnection connection)
                              {
                                  Log.info("On gatt connected " + rxDevice.getMacAddress());
                                  onGattConnected(rxDevice, connection, 0);
                              }
                          }, new Action1<Throwable>()
                          {
                              @Override
                              public void call(Throwable throwable)
                              {
                                  handleThrowable(throwable);
                                  Log.debug(new Exception(throwable));
                              }
                          }
                ));

        // The watchdog is posted after the subscription is made. It fires ConnectionTimeout after
        // getReadingTimeoutInterval seconds unless removeOperationTimeout runs first; for example,
        // 30 gives 30000 ms.
        mHandler.postDelayed(operationTimeout, getBluetoothPeripheral().getReadingTimeoutInterval().intValue() * 1000);
    }

    /**
     * Shared trigger for takeUntil in connectRxGatt: any emission, the null from triggerDisconnect
     * included, ends every chain built there that is still subscribed. A PublishSubject only
     * reaches current subscribers, so an emission before a connect subscribes has no effect on it.
     */
    PublishSubject<RxBleConnection> disconnectSubject = PublishSubject.create();

    /**
     * Holds every subscription the controller starts, so cleanup can end them together; stopScan
     * takes the scan subscription out early.
     */
    CompositeSubscription clientSubscriptions = new CompositeSubscription();

    void registerForDisconnect(final RxBleDevice rxDevice, final RxBleConnection connection)
    {
        // On DISCONNECTED, onGattDisconnected runs first with status 0. Then disconnectSubject
        // emits, so the connection chain ends only after the hook has seen the disconnect. Other
        // states are ignored.
        clientSubscriptions.add(rxDevice.observeConnectionStateChanges()
                .subscribe(new Action1<RxBleConnection.RxBleConnectionState>()
                {
                    @Override
                    public void call(RxBleConnection.RxBleConnectionState connectionState)
                    {
                        if (connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED)
                        {
                            onGattDisconnected(rxDevice, connection, 0);
                            disconnectSubject.onNext(connection);
                        }
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        handleThrowable(throwable);
                    }
                })
        );
    }

    // - Characteristics ------------------------------------------------------

    boolean compareUuid(String serviceIdToFind, String service)
    {
        // The length of service decides the check. A 4-character short code is compared, ignoring
        // case, with characters 4 to 7 of the full UUID; a 36-character UUID is compared with the
        // whole string; any other length gives false. Example:
        // 0000180d-0000-1000-8000-00805f9b34fb against 180D takes 180d, a match. The short case
        // needs serviceIdToFind to have at least 8 characters.
        switch (service.length())
        {
            case 4:
                String string16 = serviceIdToFind.substring(4, 8);
                return string16.equalsIgnoreCase(service);

            case 36:
                return serviceIdToFind.equalsIgnoreCase(service);

            default:
                return false;
        }
    }

    Observable<byte[]> doRxCharacteristicAction(RxBleDevice device, RxBleConnection connection, BluetoothGattCharacteristic characteristic)
    {
        Observable<byte[]> returnObservable = null;

        // Stream form of writeClientCharacteristicConfigurationDescriptorProperty: the same
        // property order (read, then notify, then indicate) picks one action, and the result is
        // returned instead of sent to hooks. A characteristic that is both readable and notifiable
        // is only read. With none of the three, the observable fails with a plain Throwable, which
        // handleThrowable maps to CommunicationFailure.
        int characteristicProperty = characteristic.getProperties();

        setState(ControllerState.LISTENING);

        if ((characteristicProperty & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
        {
            // To continue within read callback after reading characteristic.
            returnObservable = readRxCharacteristic(device, connection, characteristic);
        }
        else if ((characteristicProperty & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)  // Check if this characteristic has notification
        {
            // flatMap with an identity function flattens the setup stream into the value stream,
            // so subscribers get each notified value as byte[] once notifications are on.
            returnObservable = setupRxNotification(device, connection, characteristic)
                    .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>()
                    {

                        @Override
                        public Observable<byte[]> call(Observable<byte[]> implicitObserver)
                        {
                            return implicitObserver;
                        }
                    });
        }
        else if ((characteristicProperty & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) // Check if this characteristic has indication
        {
            returnObservable = setupRxIndication(device, connection, characteristic)
                    .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>()
                    {

                        @Override
                        public Observable<byte[]> call(Observable<byte[]> implicitObserver)
                        {
                            return implicitObserver;
                        }
                    });
        }
        else
            returnObservable = Observable.error(new Throwable("Characteristic does not have valid properties"));

        return returnObservable;
    }

    // Reads the characteristic, or enables its notifications/indications, so that the results reach
    // onCharacteristicRead, onDescriptorWrite and onCharacteristicChanged
    void writeClientCharacteristicConfigurationDescriptorProperty(RxBleDevice rxDevice, RxBleConnection connection, BluetoothGattCharacteristic characteristic)
    {
        int characteristicProperty = characteristic.getProperties();

        setState(ControllerState.LISTENING);

        // Read wins over notify, and notify over indicate, when several bits are set. With none of
        // them, the operation ends at once with CommunicationFailure.
        if ((characteristicProperty & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
            readCharacteristic(rxDevice, connection, characteristic);
        else if ((characteristicProperty & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            setupNotification(rxDevice, connection, characteristic);
        else if ((characteristicProperty & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
            setupIndication(rxDevice, connection, characteristic);
        else
            handleError(BluetoothError.CommunicationFailure);
    }

    // - Setup Notification  -----------------------------------------------------------

    Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice rxDevice, final RxBleConnection connection, @NonNull String serviceUuid)
    {
        // The string must be a full UUID accepted by UUID.fromString, which throws before any
        // stream exists otherwise. The found characteristic is then passed to the overload below.
        return findRxCharacteristic(connection, UUID.fromString(serviceUuid))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>()
                {

                    @Override
                    public Observable<Observable<byte[]>> call(BluetoothGattCharacteristic characteristic)
                    {
                        return setupRxNotification(rxDevice, connection, characteristic);
                    }

                });
    }

    Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice rxDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic)
    {
        // setupNotification emits one inner observable once notifications are on. The map wraps it
        // with the logging and error handling of getNotificationFromObservable, and doOnNext logs
        // the setup.
        return connection.setupNotification(characteristic)
                .map(new Func1<Observable<byte[]>, Observable<byte[]>>()
                {

                    @Override
                    public Observable<byte[]> call(Observable<byte[]> characteristicChangedObservable)
                    {
                        return getNotificationFromObservable(rxDevice, connection, characteristic, characteristicChangedObservable);
                    }
                })
                .doOnNext(new Action1<Observable<byte[]>>()
                {
                    @Override
                    public void call(Observable<byte[]> implicitObservable)
                    {
                        Log.info("Set up notifications for " + characteristic.getUuid().toString());
                    }
                })
                .doOnError(new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        Log.debug(new Exception(throwable));
                    }
                });
    }

    Observable<byte[]> getNotificationFromObservable(final RxBleDevice rxDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic, Observable<byte[]> characteristicChangedObservable)
    {
        // Logs each value. onErrorResumeNext turns an error in the value stream into normal
        // completion, so a failing notification stream ends quietly instead of reaching
        // handleThrowable.
        return characteristicChangedObservable
                .doOnNext(new Action1<byte[]>()
                {
                    @Override
                    public void call(byte[] newValue)
                    {
                        if (characteristic != null)
                        {
                            Log.info("On characterisitic changed " + characteristic.getUuid().toString());
                            Log.info(newValue);
                        }
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends byte[]>>()
                {
                    @Override
                    public Observable<? extends byte[]> call(Throwable throwable)
                    {
                        return Observable.empty();
                    }
                })
                .doOnError(new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        Log.debug(new Exception(throwable));
                    }
                });
    }

    /**
     * Same handling as the overload above; only the logged identifier differs, and a null UUID
     * string just skips the log lines.
     */
    Observable<byte[]> getNotificationFromObservable(final RxBleDevice rxDevice, final RxBleConnection connection, final String characteristicUUID, Observable<byte[]> characteristicChangedObservable)
    {
        return characteristicChangedObservable
                .doOnNext(new Action1<byte[]>()
                {
                    @Override
                    public void call(byte[] newValue)
                    {
                        if (characteristicUUID != null)
                        {
                            Log.info("On characterisitic changed " + characteristicUUID);
                            Log.info(newValue);
                        }
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends byte[]>>()
                {
                    @Override
                    public Observable<? extends byte[]> call(Throwable throwable)
                    {
                        return Observable.empty();
                    }
                })
                .doOnError(new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        Log.debug(new Exception(throwable));
                    }
                });
    }

    void setupNotification(final RxBleDevice rxDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic)
    {
        // Once notifications are on, the descriptor with the 16-bit code 2902 is looked up and
        // passed to onDescriptorWrite with status 0; in the Bluetooth standard that code is the
        // Client Characteristic Configuration Descriptor. Then each value calls
        // onCharacteristicChanged with the characteristic, not the received bytes. getDescriptor
        // gives null when the characteristic has no such descriptor, and that null is passed on.
        clientSubscriptions.add(setupRxNotification(rxDevice, gatt, characteristic)
                .doOnNext(new Action1<Observable<byte[]>>()
                {
                    @Override
                    public void call(Observable<byte[]> implictObservable)
                    {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid());
                        onDescriptorWrite(rxDevice, gatt, descriptor, 0);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>()
                {

                    @Override
                    public Observable<byte[]> call(Observable<byte[]> implicitObservable)
                    {
                        return implicitObservable;
                    }
                })
                .subscribe(new Action1<byte[]>()
                {
                    @Override
                    public void call(byte[] response)
                    {
                        onCharacteristicChanged(rxDevice, gatt, characteristic);
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        handleThrowable(throwable);
                    }
                })
        );
    }

    // - Setup indication  -----------------------------------------------------------

    Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice rxDevice, final RxBleConnection connection, String uuid)
    {
        // Parses the UUID string, finds the characteristic on the connection and enables
        // indications through the overload below.
        return findRxCharacteristic(connection, UUID.fromString(uuid))
                .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>()
                {

                    @Override
                    public Observable<Observable<byte[]>> call(BluetoothGattCharacteristic characteristic)
                    {
                        return setupRxIndication(rxDevice, connection, characteristic);
                    }

                });
    }

    Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice rxDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic)
    {
        // Same shape as setupRxNotification, but it enables indications; its error log names the
        // indication setup.
        return connection.setupIndication(characteristic)
                .map(new Func1<Observable<byte[]>, Observable<byte[]>>()
                {

                    @Override
                    public Observable<byte[]> call(Observable<byte[]> characteristicChangedObservable)
                    {
                        return getNotificationFromObservable(rxDevice, connection, characteristic, characteristicChangedObservable);
                    }
                })
                .doOnNext(new Action1<Observable<byte[]>>()
                {
                    @Override
                    public void call(Observable<byte[]> implicitObservable)
                    {
                        Log.info("Set up indications for " + characteristic.getUuid().toString());
                    }
                })
                .doOnError(new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        Log.info("Error setting up indication");
                        Log.debug(new Exception(throwable));
                    }
                });
    }

    void setupIndication(final RxBleDevice rxDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic)
    {
        // Mirrors setupNotification: the same descriptor lookup and onDescriptorWrite call mark
        // the moment indications are on, and each indicated value calls onCharacteristicChanged.
        clientSubscriptions.add(setupRxIndication(rxDevice, gatt, characteristic)
                .doOnNext(new Action1<Observable<byte[]>>()
                {
                    @Override
                    public void call(Observable<byte[]> implictObservable)
                    {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid());
                        onDescriptorWrite(rxDevice, gatt, descriptor, 0);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>()
                {

                    @Override
                    public Observable<byte[]> call(Observable<byte[]> implicitObservable)
                    {
                        return implicitObservable;
                    }
                })
                .subscribe(new Action1<byte[]>()
                {
                    @Override
                    public void call(byte[] response)
                    {
                        onCharacteristicChanged(rxDevice, gatt, characteristic);
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        handleThrowable(throwable);
                    }
                }));

    }

    Observable<byte[]> readRxCharacteristic(final RxBleDevice rxDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic)
    {
        // A single read: logs the value once, and logs any error before passing it on to the
        // subscriber.
        return connection.readCharacteristic(characteristic)
                            .doOnNext(new Action1<byte[]>()
                            {
                                @Override
                                public void call(byte[] value)
                                {
                                    Log.info("On characterisitic read " + characteristic.getUuid().toString());
                                    Log.info(value);
                                }
                            })
                            .doOnError(new Action1<Throwable>()
                            {
                                @Override
                                public void call(Throwable throwable)
                                {
                                    Log.debug(new Exception(throwable));
                                }
                            });
    }

    void readCharacteristic(final RxBleDevice rxDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic)
    {
        // The read result goes to onCharacteristicRead with status 0, without the bytes; a read
        // error is mapped by handleThrowable.
        clientSubscriptions.add(readRxCharacteristic(rxDevice, gatt, characteristic)
                .subscribe(new Action1<byte[]>()
                {
                    @Override
                    public void call(byte[] response)
                    {
                        onCharacteristicRead(rxDevice, gatt, characteristic, 0);
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        handleThrowable(throwable);
                    }
                })
        );
    }

    Observable<byte[]> writeRxCharacteristic(final RxBleDevice rxDevice, final RxBleConnection connection, final String uuid, final byte[] data)
    {
        // UUID.fromString needs the full 36-character form, so a short code throws before the
        // write starts. The emitted bytes are logged as the write response.
        return
                connection.writeCharacteristic(UUID.fromString(uuid), data)
                        .doOnNext(new Action1<byte[]>()
                        {
                            @Override
                            public void call(byte[] response)
                            {
                                Log.info("On characterisitic write " + uuid);
                                Log.info(response);
                            }
                        })
                        .doOnError(new Action1<Throwable>()
                        {
                            @Override
                            public void call(Throwable throwable)
                            {
                                Log.debug(new Exception(throwable));
                            }
                        });

    }

    Observable<byte[]> writeRxCharacteristic(final RxBleDevice rxDevice, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic, final byte[] data)
    {
        // Same write by characteristic object, so no UUID parsing is involved.
        return
                connection.writeCharacteristic(characteristic, data)
                        .doOnNext(new Action1<byte[]>()
                        {
                            @Override
                            public void call(byte[] response)
                            {
                                Log.info("On characterisitic write " + characteristic.getUuid().toString());
                                Log.info(response);
                            }
                        })
                        .doOnError(new Action1<Throwable>()
                        {
                            @Override
                            public void call(Throwable throwable)
                            {
                                Log.debug(new Exception(throwable));
                            }
                        });

    }

    void writeCharacteristic(final RxBleDevice rxDevice, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final byte[] data)
    {
        // Success calls onCharacteristicWrite with status 0; failure goes through handleThrowable.
        clientSubscriptions.add(writeRxCharacteristic(rxDevice, gatt, characteristic, data)
                        .subscribe(new Action1<byte[]>()
                        {
                            @Override
                            public void call(byte[] response)
                            {
                                onCharacteristicWrite(rxDevice, gatt, characteristic, 0);
                            }
                        }, new Action1<Throwable>()
                        {
                            @Override
                            public void call(Throwable throwable)
                            {
                                handleThrowable(throwable);
                            }
                        })
        );
    }

    Observable<byte[]> writeRxDescriptor(final RxBleDevice rxDevice, final RxBleConnection connection, final BluetoothGattDescriptor descriptor, final byte[] data)
    {
        // Only successful responses are logged; errors reach the subscriber unchanged.
        return
                connection.writeDescriptor(descriptor, data)
                        .doOnNext(new Action1<byte[]>()
                        {
                            @Override
                            public void call(byte[] response)
                            {
                                Log.info("On Descriptor Write " + descriptor.getUuid().toString());
                                Log.info(response);
                            }
                        });

    }

    Observable<RxBleDeviceServices> discoverRxServices(final RxBleDevice rxDevice, final RxBleConnection connection)
    {
        // delaySubscription sits before retry, so each of up to 3 attempts waits
        // delayBeforeCallingDiscoverSevicesInMs first; with the default 0 there is no wait. On
        // success every discovered service UUID is logged at debug level.
        return
                connection.discoverServices()
                        .delaySubscription(delayBeforeCallingDiscoverSevicesInMs, TimeUnit.MILLISECONDS)
                        .retry(DISCOVERED_SERVICES_READING_RETRIES_ALLOWED)
                        .doOnNext(new Action1<RxBleDeviceServices>()
                        {
                            @Override
                            public void call(RxBleDeviceServices rxServices)
                            {
                                Log.info("On services discovered");
                                for (BluetoothGattService service : rxServices.getBluetoothGattServices())
                                {
                                    Log.debug(service.getUuid().toString());
                                }
                            }
                        }).doOnError(new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        Log.debug(new Exception(throwable));
                    }
                });

    }

    void discoverServices(final RxBleDevice rxDevice, final RxBleConnection gatt)
    {
        // Marks DISCOVERING_SERVICES, then calls onServicesDiscovered with status 0 once discovery
        // succeeds. The service list is not passed on, so subclasses look characteristics up
        // through the connection.
        setState(ControllerState.DISCOVERING_SERVICES);
        clientSubscriptions.add(discoverRxServices(rxDevice, gatt)
                        .subscribe(new Action1<RxBleDeviceServices>()
                        {
                            @Override
                            public void call(RxBleDeviceServices rxServices)
                            {
                                onServicesDiscovered(rxDevice, gatt, 0);
                            }
                        }, new Action1<Throwable>()
                        {
                            @Override
                            public void call(Throwable throwable)
                            {
                                handleThrowable(throwable);
                            }
                        })
        );
    }

    protected BluetoothGattCharacteristic findCharacteristic(RxBleConnection gatt, String uuidService, String uuidCharacteristic)
    {
        // A 4-character ID is a 16-bit short code expanded by CompatBluetoothUuid; anything else
        // must be a full UUID string.
        UUID uuidFound = (uuidCharacteristic.length() == 4) ?
                CompatBluetoothUuid.getParcelUUIDfrom16BitCode(uuidCharacteristic).getUuid() :
                UUID.fromString(uuidCharacteristic);

        // Blocks the calling thread until the connection answers. first() rethrows an error from
        // the lookup, and throws if the lookup completes with no item.
        return findRxCharacteristic(gatt, uuidFound)
                .toBlocking()
                .first();
    }

    Observable<BluetoothGattCharacteristic> findRxCharacteristic(RxBleConnection gatt, UUID uuidCharacteristic)
    {
        // Asks the connection for the characteristic with that UUID. Found characteristics and
        // errors are logged, and the error is still passed on.
        return gatt
                .getCharacteristic(uuidCharacteristic).doOnNext(new Action1<BluetoothGattCharacteristic>()
                {
                    @Override
                    public void call(BluetoothGattCharacteristic value)
                    {
                        Log.info("Found characteristic " + value.getUuid().toString());
                    }
                })
                .doOnError(new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        Log.debug(new Exception(throwable));
                    }
                });
    }

    /**
     * Trigger a disconnect in callback chain
     */
    void triggerDisconnect()
    {
        // The null value is never read: takeUntil in connectRxGatt only needs an emission. This
        // ends every chain from connectRxGatt still subscribed, which closes the connection.
        disconnectSubject.onNext(null);
    }

    // - RxAndroidBLECallbacks ------------------------------------------------------

    synchronized void onPeripheralFound(RxBleDevice device, byte[] advertisment)
    {
        // The synchronized method and the flag together let only the first matching result act,
        // even if more results arrive before stopScan takes effect.
        if (!peripheralFound)
        {
            peripheralFound = true;

            // Stored before connecting, because registerCommonFilters builds its receiver from
            // this field.
            this.bluetoothDevice = device;
            stopScan();

            if (bluetoothControllerListener != null)
            {
                bluetoothControllerListener.onPeripheralFound(this, device.getBluetoothDevice());
            }

            // Connecting starts only after the scan is stopped and the listener has been told
            // about the device.
            connectToBluetoothPeripheral(device);
        }
    }

    /**
     * Called for every result that passed the filter, after onPeripheralFound; empty here so
     * subclasses can watch scan results.
     */
    protected void onPeripheralScan(@NonNull final RxBleDevice device, @NonNull final byte[] advertisement)
    { /* DO NOT REMOVE */}

    /**
     * Default follow-up to a finished bond, reached from handlePairReceiver: service discovery on
     * the connection the bond receiver was built with.
     */
    void onPeripheralBonded(final RxBleDevice device, final RxBleConnection connection)
    {
        discoverServices(device, connection);
    }

    protected BluetoothPeripheral getBluetoothPeripheral()
    {
        return bluetoothPeripheral;
    }

    /**
     * The device chosen by onPeripheralFound; registerCommonFilters reads it.
     */
    RxBleDevice bluetoothDevice;

    /**
     * Called for each connection emitted in belnovelConnectGatt, with status 0. The base class
     * does nothing further after a connect, so the next step must start from an override.
     */
    protected void onGattConnected(RxBleDevice device, RxBleConnection gatt, int status)
    { /* DO NOT REMOVE */ }

    /**
     * Reached from discoverServices with status 0 after a successful discovery.
     */
    void onServicesDiscovered(final RxBleDevice device, final RxBleConnection gatt, int status)
    { /* DO NOT REMOVE */ }

    /**
     * Reached from readCharacteristic with status 0; the characteristic is passed, not the bytes
     * read.
     */
    void onCharacteristicRead(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, int status)
    { /* DO NOT REMOVE */ }

    /**
     * Reached from writeCharacteristic with status 0 after a successful write.
     */
    void onCharacteristicWrite(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, int status)
    { /* DO NOT REMOVE */ }

    /**
     * Reached for each notified or indicated value from setupNotification and setupIndication.
     */
    void onCharacteristicChanged(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic)
    { /* DO NOT REMOVE */ }

    void onDescriptorRead(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattDescriptor descriptor, int status)
    { /* DO NOT REMOVE */ }

    /**
     * Reached once per enabled notification or indication with status 0 and the descriptor with
     * the 2902 code, which may be null.
     */
    void onDescriptorWrite(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattDescriptor descriptor, int status)
    { /* DO NOT REMOVE */ }

    /**
     * Reached from registerForDisconnect with status 0, before disconnectSubject ends the
     * connection chain.
     */
    void onGattDisconnected(final RxBleDevice device, final RxBleConnection gatt, int status)
    { /* DO NOT REMOVE */ }


}
