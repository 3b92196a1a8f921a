/*
 * Runs as a started-only Android service that connects to the health SDK's data store and carries
 * out subscription commands sent as intents. onStartCommand builds the store, permission manager
 * and history manager once through init and queues each intent. It then drains the queue right
 * away if connected, or starts a connection whose listener drains it in onConnected. Add and
 * history requests first check or request READ permissions, then go through resolveAction, which
 * registers observers, removes them, or hands off a history fetch. The observers map and the saved
 * subscriptions track which data types are being watched, and one single-thread executor is shared
 * by the observers and the history manager.
 */
package com.belnovel.mobile.shealth;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.belnovel.util.DebugLog;
import com.belnovel.util.IntentExtras;
import com.belnovel.mobile.BelnovelMobile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SHealthService extends Service {

    static final DebugLog Log = new DebugLog(true);

    /**
     * Stays null until init succeeds; onStartCommand uses null to decide whether init must still
     * run.
     */
    HealthDataStore store;
    /**
     * Maps each data type to its registered observer; registerObservers skips types already
     * present, so there is at most one observer per type.
     */
    final Map<String, HealthDataObserver> observers = new HashMap<>();
    /**
     * Single worker thread passed to the history manager and to every observer the factory makes;
     * shutdownNow in onDestroy stops it.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    HealthPermissionManager permissionManager;
    SHealthHistoryManager historyManager;
    /**
     * Intents waiting for the store connection; adding and draining both lock on the queue itself,
     * so they never interleave.
     */
    final Queue<Intent> intentQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set only by the connection listener; decides whether onStartCommand drains the queue now or
     * waits for onConnected.
     */
    boolean isConnected = false;
    /**
     * Set in onDestroy so that onDisconnected, if it fires during teardown, does not call
     * connectService again.
     */
    boolean tearingDown = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through
        // startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // make sure BelnovelMobile is initialized
        BelnovelMobile.getInstance().initialize(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.info("SHealth onStartCommand");
        // A null intent carries no command, so it is dropped and this start is marked not sticky.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        Log.debug("INTENT: " + intent.getAction());

        // initialize the data store
        if (store == null) {
            if (!init()) {
                Log.error("Unable to start SHeathService!");
                stopService(intent);
                return START_NOT_STICKY;
            }
        }
        // put the intent in the queue so we can process it properly after the SDK connects
        synchronized (intentQueue) {
            intentQueue.add(intent);
        }
        if (isConnected) {
            processQueue();
        } else {
            // a removal request does not open a connection by itself
            if (!"com.belnovel.mobile.shealth.removeSHealthSubscriptions".equals(intent.getAction())) {
                Log.info("SHealth connecting...");
                // connect to the data store
                store.connectService();
            }
        }
        // Asks the system to restart the service if it is killed, without a guarantee that
        // onStartCommand is called again.
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must be set before disconnectService so the listener sees teardown and does not
        // reconnect.
        tearingDown = true;
        if (store != null) {
            try {
                store.disconnectService();
                executor.shutdownNow();
            } catch (Exception e) {
                Log.debug(e);
            }
        }
    }

    /**
     * Drains in FIFO order while holding the queue lock. Add and history commands that need a
     * permission dialog finish later in the result listener, after this loop has moved on.
     */
    void processQueue() {
        synchronized (intentQueue) {
            while (!intentQueue.isEmpty()) {
                doAction(intentQueue.poll());
            }
        }
    }

    /**
     * Splits the result into granted and denied data types, reports both, then resumes the same
     * intent. For example, {weight: true, sleep: false} reports granted [weight] and denied
     * [sleep].
     */
    private void onPermissionsAcquired(Intent intent, Map<HealthPermissionManager.PermissionKey, Boolean> permissions) {
        Set<String> granted = new HashSet<>();
        Set<String> denied = new HashSet<>();

        for (HealthPermissionManager.PermissionKey key : permissions.keySet()) {
            Boolean authorized = permissions.get(key);
            if (authorized) {
                granted.add(key.getDataType());
            } else {
                denied.add(key.getDataType());
            }
        }

        notifyPermissions(granted, denied);
        // proceed with resolving the intent
        resolveAction(intent, permissions);
    }

    /**
     * Only add and history commands need a permission check first. All others reach resolveAction
     * with a null map, and for the observe command registerObservers then looks the permissions up
     * itself.
     */
    private void doAction(Intent intent) {
        // get list of subscription types from intent
        if ("com.belnovel.mobile.shealth.addSubscriptions".equals(intent.getAction()) ||
                "com.belnovel.mobile.shealth.fetchHistory".equals(intent.getAction())) {
            requestPermissions(intent);
        } else {
            resolveAction(intent, null);
        }
    }

    /**
     * An intent with no subscriptions extra, or an empty one, ends here with nothing done and no
     * error reported.
     */
    private void requestPermissions(final Intent intent) {
        String[] subs = IntentExtras.convert(intent.getSerializableExtra("subscriptions"), String.class, String[].class);
        if (subs != null && subs.length > 0) {
            Set<HealthPermissionManager.PermissionKey> subPermissions = new HashSet<>();
            for (String type : subs) {
                subPermissions.add(new HealthPermissionManager.PermissionKey(type, HealthPermissionManager.PermissionType.READ));
                Log.debug(type);
            }

            Map<HealthPermissionManager.PermissionKey, Boolean> permissionsAcquired = permissionManager.isPermissionAcquired(subPermissions);
            // if all permissions are not acquired, request permissions
            if (permissionsAcquired.containsValue(false)) {
                // get the permissions and wait
                permissionManager.requestPermissions(subPermissions, null).setResultListener(new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
                    @Override
                    public void onResult(HealthPermissionManager.PermissionResult result) {
                        onPermissionsAcquired(intent, result.getResultMap());
                    }
                });
            } else {
                // if all permissions are acquired, resolve the intent
                resolveAction(intent, permissionsAcquired);
            }
        }
    }

    /**
     * The observe command ignores the intent's extra and re-registers the saved subscriptions. Add
     * and history proceed only with a non-null permission map, which they get only via
     * requestPermissions. An add intent reaching here with a null map falls through to
     * INVALID_DATA_TYPE. Any non-observe intent with an empty extra does nothing.
     */
    private void resolveAction(Intent intent, Map<HealthPermissionManager.PermissionKey, Boolean> permissionsAcquired) {
        // get list of subscription types from intent
        String[] subs = IntentExtras.convert(intent.getSerializableExtra("subscriptions"), String.class, String[].class);
        if ("com.belnovel.mobile.shealth.observeSubscriptions".equals(intent.getAction())) {
            // (re)register observers for the saved subscriptions
            registerObservers(SHealthSharedPrefsManager.getSHealthSubscriptions(), permissionsAcquired);
        } else if (subs != null && subs.length > 0) {
            HashSet<String> subSet = new HashSet<>(Arrays.asList(subs));
            if ("com.belnovel.mobile.shealth.addSubscriptions".equals(intent.getAction()) && permissionsAcquired != null) {
                // register observers
                registerObservers(subSet, permissionsAcquired);
            } else if ("com.belnovel.mobile.shealth.removeSHealthSubscriptions".equals(intent.getAction())) {
                if (subs.length > 0) {
                    Log.info("have subscription types to remove");
                    // remove observers
                    for (String type : subs) {
                        removeObserver(type);
                    }
                    // if out of observers, stop the service
                    if (observers.isEmpty() && intentQueue.isEmpty()) {
                        Log.info("No more permissions. Stopping SHealthService...");
                        stopService(intent);
                    }
                }
            } else if ("com.belnovel.mobile.shealth.fetchHistory".equals(intent.getAction()) && permissionsAcquired != null) {
                // fetch a given set of historical records
                fetchHistory(subSet, permissionsAcquired);
            } else {
                // this is an invalid intent action
                SHealthProxy.notifyError(SHealthError.INVALID_DATA_TYPE);
            }
        }
    }

    /**
     * The store must exist before the history and permission managers, since both are built from
     * it. Any exception during setup makes init return false.
     */
    private boolean init() {
        try {
            // initialize the health data service before use
            HealthDataService healthDataService = new HealthDataService();
            healthDataService.initialize(getApplicationContext());
            // get an instance of the health data store
            store = new HealthDataStore(getApplicationContext(), CONNECTION_LISTENER);
            // instantiate history manager
            historyManager = new SHealthHistoryManager(store, executor);
            // instantiate the permission manager
            permissionManager = new HealthPermissionManager(store);
            Log.info("SHealth initialized");
            return store != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when an observer was found and unregistered; the saved subscription is
     * dropped only in that case. The map entry is removed first, so it stays gone even when
     * unregistering throws SecurityException.
     */
    boolean removeObserver(String dataType) {
        if (observers.containsKey(dataType)) {
            HealthDataObserver observer = observers.remove(dataType);
            try {
                if (observer != null && store != null) {
                    HealthDataObserver.removeObserver(store, observer);
                    SHealthSharedPrefsManager.removeSHealthSubscriptions(Collections.singleton(dataType));
                } else {
                    return false;
                }
            } catch (SecurityException e) {
                Log.debug(e);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Declared as a field initializer so it already exists when init passes it to the
     * HealthDataStore constructor.
     */
    final HealthDataStore.ConnectionListener CONNECTION_LISTENER = new HealthDataStore.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.info("connected");
            // Set before draining, so any onStartCommand that runs after this point drains the
            // queue itself instead of waiting.
            isConnected = true;
            // after connecting, process the current queue
            processQueue();
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {

            // Codes 2 and 4 open the health app's store page, 6 opens its app settings, and 9
            // launches it. Other resolvable codes open nothing. Every resolvable case reports
            // RESOLVING_CONNECTION_FAILED.
            if (error.hasResolution()) {
                Log.info("connection failed but can be resolved");
                Intent intent = null;
                switch (error.getErrorCode()) {
                    case 2:
                    case 4:
                        String url = "market://details?id=com.sec.android.app.shealth";
                        // Uses the deep link of the installed store app when that app is present
                        // and enabled; otherwise it keeps the market link.
                        if (isSamsungAppsEnabled()) {
                            url = "samsungapps://ProductDetail/com.sec.android.app.shealth";
                        }
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        break;
                    case 6:
                        intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse("package:" + HealthDataStore.getPlatformPackageName()));
                        break;
                    case 9:
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setPackage(HealthDataStore.getPlatformPackageName());
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        break;
                }
                if (intent != null) {
                    // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                SHealthProxy.notifyError(SHealthError.RESOLVING_CONNECTION_FAILED);
            } else {
                Log.info("connection failed: " + error.getErrorCode());
                SHealthProxy.notifyError(SHealthError.CONNECTION_FAILED);
            }
            // Queued intents are kept after a failure and run on the next successful onConnected.
            isConnected = false;
        }

        @Override
        public void onDisconnected() {
            Log.info("disconnected");
            isConnected = false;
            // Reconnects after any disconnect outside teardown; waiting intents then drain in the
            // next onConnected.
            if (!tearingDown) {
                store.connectService();
            }
        }
    };

    /**
     * Returns false when there is no package manager, the package is not installed (the lookup
     * throws and is caught), or the app is disabled.
     */
    private boolean isSamsungAppsEnabled() {
        PackageManager pm = getPackageManager();
        if (pm == null) {
            return false;
        }
        try {
            PackageInfo appsInfo = pm.getPackageInfo("com.sec.android.app.samsungapps", PackageManager.GET_META_DATA);
            return appsInfo.applicationInfo.enabled;
        } catch (Exception e) {
            Log.debug(e);
            return false;
        }
    }

    /**
     * Builds one READ key per type and asks the manager which are granted; used when
     * registerObservers is given no map.
     */
    private Map<HealthPermissionManager.PermissionKey, Boolean> checkPermissions(@NonNull Set<String> dataTypes) {
        Set<HealthPermissionManager.PermissionKey> keys = new HashSet<>();
        for (String type : dataTypes) {
            keys.add(new HealthPermissionManager.PermissionKey(type, HealthPermissionManager.PermissionType.READ));
        }
        return permissionManager.isPermissionAcquired(keys);
    }

    /**
     * Skips types already observed or not granted. Each observer is put in the map before
     * addObserver and removed again if that throws SecurityException. Afterward the full set of
     * currently observed types, not just the new ones, is passed to shared prefs.
     */
    void registerObservers(Set<String> dataTypes, Map<HealthPermissionManager.PermissionKey, Boolean> permissionsAcquired) {
        if (dataTypes == null || dataTypes.isEmpty()) return;

        if (permissionsAcquired == null) {
            permissionsAcquired = checkPermissions(dataTypes);
        }
        for (String type : dataTypes) {
            HealthPermissionManager.PermissionKey key = new HealthPermissionManager.PermissionKey(type, HealthPermissionManager.PermissionType.READ);
            if (!observers.containsKey(type) && permissionsAcquired.get(key)) {
                // create the data observer
                HealthDataObserver observer = SHealthDataObserverFactory.make(store, executor, type);
                observers.put(type, observer);
                try {
                    // attempt to register the observer
                    HealthDataObserver.addObserver(store, type, observer);
                } catch (SecurityException e) {
                    observers.remove(type);
                    Log.debug(e);
                }
            }
        }
        // record in shared prefs that we are subscribed to this type
        SHealthSharedPrefsManager.addSHealthSubscriptions(observers.keySet());
    }

    /**
     * Converts both sets to arrays for the proxy callback; their order follows HashSet iteration.
     */
    void notifyPermissions(Set<String> granted, Set<String> denied) {
        SHealthProxy.notifyPermissionsChanged(granted.toArray(new String[granted.size()]), denied.toArray(new String[denied.size()]));
    }

    /**
     * historyManager was built in init with the same store and executor, so fetches share the
     * observers' worker thread.
     */
    void fetchHistory(Set<String> dataTypes, Map<HealthPermissionManager.PermissionKey, Boolean> permissions) {
        historyManager.fetchHistory(dataTypes, permissions);
    }
}
