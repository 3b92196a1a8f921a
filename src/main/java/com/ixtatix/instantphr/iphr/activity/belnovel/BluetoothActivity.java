/*
 * Runs one Bluetooth session with the peripheral passed in the launching intent, either pairing
 * with it or taking readings from it, and shows the outcome. onCreate reads the peripheral and the
 * isPairing flag and hands both, with readingsCallback, to the loading fragment. It also builds
 * the error dialog. onStart then checks runtime permissions before the loading fragment is placed
 * in the container. The callback swaps in a single-reading or multi-reading confirmation fragment,
 * or, after a pairing, restarts this activity in reading mode. Submission results and progress
 * changes arrive as EventBus events between onResume and onStop, and they drive the spinner and
 * the success and error dialogs.
 */
package com.ixtatix.instantphr.iphr.activity.belnovel;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.fragment.reading.BluetoothFragment;
import com.ixtatix.instantphr.iphr.fragment.reading.ConfirmReadingFragment;
import com.ixtatix.instantphr.iphr.fragment.reading.ConfirmReadingsFragment;
import com.ixtatix.instantphr.iphr.holder.RecordEvent;
import com.ixtatix.instantphr.iphr.model.RecordSnapshot;
import com.ixtatix.instantphr.iphr.model.session.ProgressHolder;
import com.ixtatix.instantphr.iphr.model.session.ProgressState;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ble.BluetoothPeripheralController;
import com.belnovel.mobile.record.Record;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothActivity extends AppCompatActivity {

    private static String tag = BluetoothActivity.class.getCanonicalName();
    /**
     * The fragment that showFragment last placed in the container. It stays null until the first
     * one is shown, which lets onStart tell a first start from a return to the screen.
     */
    private Fragment currentFragment = null;
    /**
     * These three fragments are created once per activity instance and reused, so showFragment
     * only ever swaps between these same objects.
     */
    private BluetoothFragment loadingFragment = new BluetoothFragment();
    private ConfirmReadingFragment singleReadingFragment = new ConfirmReadingFragment();
    private ConfirmReadingsFragment multipleReadingsFragment = new ConfirmReadingsFragment();
    /**
     * Read from the intent in onCreate and passed on unchanged in the intents that relaunch this
     * activity for pairing or reading.
     */
    private BluetoothPeripheral peripheral;
    /**
     * True when this instance pairs rather than reads. The intent default is true, so a launch
     * without the extra goes into pairing mode.
     */
    private boolean isPairing;
    /**
     * Non-null only while a spinner built by getProgress is up; HideProgress and NotShowing events
     * set it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Built at the end of onCreate and shown only by readingsCallback.onFailure; which buttons it
     * has depends on the mode and the peripheral.
     */
    private AlertDialog errorDialog;
    /**
     * This listener is used when this activity is in a failed condition and is to be immediately
     * kicked out of the activity.
     */
    private final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            NavUtils.navigateUpFromSameTask(BluetoothActivity.this);
            dialog.dismiss();
        }
    };
    /**
     * This command starts the BLE operation again.
     */
    private final DialogInterface.OnClickListener tryAgainListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Restarts the fragment's current operation, pairing or reading as chosen in onCreate,
            // without recreating the activity.
            loadingFragment.startOperation();
            dialog.dismiss();
        }
    };
    /**
     * Offered only in reading mode for a peripheral that requires pairing. It relaunches this
     * activity with isPairing true for the same peripheral and finishes this instance, so only the
     * new instance remains.
     */
    private final DialogInterface.OnClickListener pairListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(BluetoothActivity.this, BluetoothActivity.class);
            intent.putExtra("peripheral", peripheral);
            intent.putExtra("isPairing", true);
            dialog.dismiss();
            startActivity(intent);
            finish();
        }
    };
    /**
     * Once a reading is taken, the UI should display the result to the User in some format.
     */
    private final BluetoothFragment.Callback readingsCallback = new BluetoothFragment.Callback() {
        @Override
        public void onSuccess(final List<Record> result) {
            // Posted with runOnUiThread so the fragment swaps, toast and relaunch run on the main
            // thread whatever thread delivers the result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After a pairing the records are not shown. The activity relaunches itself
                    // for the same peripheral with isPairing false, so pair-then-read happens as
                    // two instances in turn.
                    if (isPairing) {
                        Intent intent = new Intent(BluetoothActivity.this, BluetoothActivity.class);
                        intent.putExtra("peripheral", peripheral);
                        intent.putExtra("isPairing", false);
                        startActivity(intent);
                        finish();
                    } else if (result.isEmpty()) {
                        NavUtils.navigateUpFromSameTask(BluetoothActivity.this);
                        Toast.makeText(BluetoothActivity.this, R.string.no_readings_found, Toast.LENGTH_LONG).show();
                        Log.w("BluetoothActivity", "No readings found!");
                    } else if (result.size() == 1) {
                        showFragment(singleReadingFragment);
                        singleReadingFragment.showReading(result.get(0));
                    } else {
                        showFragment(multipleReadingsFragment);
                        multipleReadingsFragment.setReadings(result);
                    }
                }
            });
        }

        @Override
        public void onFailure(BluetoothPeripheralController.BluetoothError error) {
            // if the activity is finishing, there is no point in doing more work.
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorDialog.show();
                    }
                });
            }
        }

    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((PHRApplication) getApplication()).getSessionTimer().start();
        // Asks the Belnovel controller to switch Bluetooth on when the default adapter reports it
        // off. The operation waits while it turns on; if it stays off, the error dialog offers
        // Try again.
        if (!isBluetoothEnabled()) {
            enableBluetooth();
        }

        // Read the peripheral and the mode from the intent
        peripheral = (BluetoothPeripheral) getIntent().getSerializableExtra("peripheral");
        isPairing = getIntent().getBooleanExtra("isPairing", true);

        // Start doing the work of the fragment.
        if (isPairing) {
            loadingFragment.startPairing(peripheral, readingsCallback);
        } else {
            loadingFragment.startReading(peripheral, readingsCallback);
        }

        setContentView(R.layout.activity_bluetooth);
        // Requires the peripheral extra: it is cast without a null check and used here and below.
        setTitle(peripheral.getName());

        // A Pair button is added only when this instance is reading and the peripheral requires
        // pairing. In pairing mode, or for peripherals that need none, only OK and Try again are
        // offered. setCancelable(false) forces one of the buttons to be chosen.
        if (isPairing || !peripheral.requiresPairing()) {
            errorDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.ble_error_message)
                    .setPositiveButton(R.string.ok, okListener)
                    .setNegativeButton(R.string.try_again, tryAgainListener)
                    .setCancelable(false)
                    .create();
        } else {
            errorDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.ble_error_message)
                    .setPositiveButton(R.string.ok, okListener)
                    .setNegativeButton(R.string.try_again, tryAgainListener)
                    .setNeutralButton(R.string.pair, pairListener)
                    .setCancelable(false)
                    .create();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On the first start currentFragment is still null, so the permission check runs and shows
        // the loading fragment. On later starts, if the loading fragment is still current, its
        // operation is restarted; a confirmation fragment is left as it is.
        if (currentFragment == null) {
            checkPermissions();
        } else if (currentFragment == loadingFragment) {
            loadingFragment.startOperation();
        }
    }

    /**
     * Register with the event bus on resume
     */
    @Override
    protected void onResume() {
        // EventBus rejects registering the same subscriber twice. The guard covers onResume
        // running again after a pause with no onStop in between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Events posted while the activity is stopped are not delivered here.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EVENT BUS
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(RecordEvent event) {
        // Runs on the main thread. A snapshot whose isEnabled is false is handled as a successful
        // submission; otherwise its key is shown as the error message.
        RecordSnapshot snapshot = event.getResult();
        if (!snapshot.isEnabled()) {
            Log.d(tag, "Record " + snapshot.getRecordType().toString() + " rec " + snapshot.getSourceName().toString());
            showSubmitSuccessDialog();
        } else {
            Log.d(tag, "Record Error : " + snapshot.getKey());
            showMessageDialog(snapshot.getKey());
        }
    }

    /**
     * PROGRESS BAR
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getProgress(ProgressHolder holder) {

        // HideProgress dismisses any spinner and then falls through to NotShowing, so both states
        // end with progressDialog null.
        switch (holder.state) {
            case HideProgress:
                if (progressDialog != null) progressDialog.dismiss();
            case NotShowing:
                progressDialog = null;
                break;
            case ShowProgress:
                // The spinner is not cancelable, so only a HideProgress event or the result
                // dialogs close it. Its title comes from com.belnovel.mobile.R rather than the
                // app's R.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Updating your results...");
                progressDialog.setTitle(getApplicationContext().getResources().getString(com.belnovel.mobile.R.string.app_name));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
                break;
        }
    }

    /**
     * ERROR MESSAGE DIALOG
     *
     * @param message the message to show
     */
    private void showMessageDialog(String message) {
        // Any spinner is dismissed first so it does not stay up behind the error dialog.
        if (progressDialog != null) progressDialog.dismiss();

        // Uses the framework android.app.AlertDialog, unlike the support AlertDialog used for
        // errorDialog.
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(BluetoothActivity.this).create();

        alertDialog.setTitle(getResources().getString(com.belnovel.mobile.R.string.app_name));
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // hide the progress dialog through the event bus
                EventBus.getDefault().post(new ProgressHolder(ProgressState.HideProgress));
                // The HideProgress post reaches getProgress while this activity is still
                // registered, which clears progressDialog. The activity then navigates to its
                // parent and finishes.
                NavUtils.navigateUpFromSameTask(BluetoothActivity.this);
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * submit success dailog
     */
    private void showSubmitSuccessDialog() {
        if (progressDialog != null) progressDialog.dismiss();

        // This dialog cannot be dismissed by tapping outside it, so the OK button is the way out.
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(BluetoothActivity.this).create();

        alertDialog.setTitle(getResources().getString(com.belnovel.mobile.R.string.app_name));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setMessage(getResources().getString(R.string.title_belnovel_submit_success));
        alertDialog.setIcon(R.drawable.ic_launcher);
        // Set before the user taps OK. RecentDevicesActivity and SelectPeripheralActivity check
        // this flag in onResume and finish themselves, so the device selection screens close on
        // the way back.
        AppFlags.readingSubmitted = true;
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                NavUtils.navigateUpFromSameTask(BluetoothActivity.this);
                finish();

            }
        });
        alertDialog.show();
    }

    /**
     * Request permissions needed for Bluetooth
     */
    private void checkPermissions() {
        // Before Marshmallow these permissions are granted at install, so the loading fragment is
        // shown straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // All three permissions must be held. If any one is missing, all three are requested
            // together and the loading fragment waits for onRequestPermissionsResult.
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{
                        android.Manifest.permission.BLUETOOTH,
                        android.Manifest.permission.BLUETOOTH_ADMIN,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                }, 1); // Request code  can be any constant >= 0
            } else {
                showLoadingFragment();
            }
        } else {
            // API < Marshmallow doesn't need permissions.
            showLoadingFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1 is the request code used in checkPermissions
        if (requestCode == 1) {
            // Requires at least three results, all granted, in the order they were requested. An
            // empty or short array counts as denied and finishes the activity.
            if (grantResults.length >= 3
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                showLoadingFragment();
            } else {
                Toast.makeText(getApplicationContext(), "Permission(s) denied!", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // Results for any other request code go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showLoadingFragment() {
        // Show the loading fragment.
        showFragment(loadingFragment);
    }

    /**
     * Shows a fragment within the fragment container.
     *
     * @param fragment the fragment to show
     */
    private void showFragment(Fragment fragment) {
        // Replaces whatever is in the container. Every fragment gets the same tag, so the tag does
        // not tell them apart.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_bluetooth_fragment_container, fragment, "BluetoothFragment")
                .commit();
        // Applies the commit at once, so the fragment is in place when onSuccess calls
        // showReading or setReadings right after, and currentFragment matches what is on screen.
        getFragmentManager().executePendingTransactions();
        currentFragment = fragment;
    }

    public boolean isBluetoothEnabled() {
        // Assumes the device has a Bluetooth adapter, because getDefaultAdapter returns null when
        // there is none.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothPeripheralController.enableBluetooth();
    }
}
