/*
 * Runs BluetoothActivity end to end. device() installs one Bluetooth device with fixed blood
 * pressure values, start() opens the screen for a peripheral id to pair or to read, and
 * standIn.runUntil waits until a condition holds, with a bound as its second argument. Readings
 * reach RecordsServer under a Belnovel user id that setUp makes fresh for each test, so one test's
 * records are not seen by another. AppFlags.readingSubmitted is shared static state: setUp clears
 * it and a successful submission sets it. tearDown closes whatever device the test installed.
 */
package com.ixtatix.instantphr.iphr.activity.belnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ble.BluetoothPeripheralControllerListener;
import com.belnovel.mobile.ble.BluetoothService;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.google.gson.JsonObject;
import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.fragment.reading.BluetoothFragment;
import com.ixtatix.instantphr.iphr.fragment.reading.ConfirmReadingFragment;
import com.ixtatix.instantphr.iphr.fragment.reading.ConfirmReadingsFragment;
import com.ixtatix.instantphr.iphr.model.session.SessionManager;
import com.ixtatix.instantphr.soap.BelnovelRecordInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.RecordsServer;
import standin.StandInServer;
import standin.ble.BleDeviceStandIn;
import standin.ble.BleStandIn;

/** Pairing and reading a device from BluetoothActivity, confirming the readings and submitting them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {
    /**
     * Peripheral ids for BluetoothPeripheral.getPeripheralForID. The installed device and the
     * opened screen may use different ids, as severalReadingsAreSubmittedAsTicked does.
     */
    private static final int FORA_BP = 4, WELCH_ALLYN_BP = 10;
    /**
     * The device installed by the current test; it stays null when a test installs none, which
     * tearDown checks.
     */
    private BleStandIn standIn;
    /**
     * The session credentials handed to AccountManager; readingIsConfirmedAndSubmitted changes
     * accessToken on this same object after setUp and relies on the screen seeing the change.
     */
    private BelnovelRecordInfo info = new BelnovelRecordInfo();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        AppFlags.readingSubmitted = false;
        info.organizationId = "organization";
        // nanoTime gives each test its own user id, so RecordsServer.records for it starts empty.
        info.belnovelUserId = "user-" + System.nanoTime();
        info.accessToken = "token";
        AccountManager.getInstance().setDataSession(info);
        PHRApplication.startBelnovelSession(info.organizationId, info.belnovelUserId, info.accessToken);
    }

    @After
    public void tearDown() throws Exception {
        if (standIn != null) standIn.close();
    }

    /**
     * Installs one device with the given id that reports systolic 128, diastolic 82 and resting
     * heart rate 70, in that order; paired sets whether it starts out paired.
     */
    private void device(int id, boolean paired) {
        Map<String, Number> values = new LinkedHashMap<>();
        values.put("systolic", 128);
        values.put("diastolic", 82);
        values.put("restingHeartrate", 70);
        BleDeviceStandIn device = new BleDeviceStandIn(id, values);
        device.setPaired(paired);
        standIn = BleStandIn.install(device);
    }

    /**
     * Builds the intent the way the device screens do: the peripheral as a serializable extra and
     * isPairing choosing pairing over reading.
     */
    private static BluetoothActivity start(int id, boolean pairing) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothActivity.class)
                .putExtra("peripheral", BluetoothPeripheral.getPeripheralForID(id))
                .putExtra("isPairing", pairing);
        return Robolectric.buildActivity(BluetoothActivity.class, intent).setup().get();
    }

    /**
     * The fragment in the container shows the screen's stage: BluetoothFragment while loading,
     * ConfirmReadingFragment for one reading, ConfirmReadingsFragment for several.
     */
    private static Fragment shown(BluetoothActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.activity_bluetooth_fragment_container);
    }

    private static CharSequence latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /**
     * Sets what ConnectivityManager reports as the active network: a connected Wi-Fi network, or
     * none when connected is false.
     */
    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void pairingRelaunchesTheScreenToRead() throws Exception {
        device(WELCH_ALLYN_BP, false);
        BluetoothActivity pairing = start(WELCH_ALLYN_BP, true);
        // Pairing ends with the screen starting a new BluetoothActivity; peek leaves that intent
        // queued so the next line can take it.
        standIn.runUntil(() -> shadowOf(pairing).peekNextStartedActivity() != null, 60);
        Intent reading = shadowOf(pairing).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), reading.getComponent().getClassName());
        // The default of true makes the assertion fail if the extra is missing, so the relaunch
        // must ask explicitly to read.
        assertFalse(reading.getBooleanExtra("isPairing", true));
        assertEquals(WELCH_ALLYN_BP, ((BluetoothPeripheral) reading.getSerializableExtra("peripheral")).getPeripheralID());
        assertTrue(pairing.isFinishing());
    }

    /** A paired device is read in the background once the devices settings switch that on; off, the service stops. */
    @Test
    public void settingsSwitchBackgroundReadingsOnAndOff() throws Exception {
        // Reduces the Bluetooth recents to this one model before the pairing test below runs in
        // full and installs the device.
        SessionManager.getInstance().getPeripherals(true).clear();
        SessionManager.getInstance().addPeripheral(BluetoothPeripheral.getPeripheralForID(WELCH_ALLYN_BP), true);
        pairingRelaunchesTheScreenToRead();
        BelnovelHomeActivity home = Robolectric.buildActivity(BelnovelHomeActivity.class).setup().get();
        // The settings menu item starts BelnovelSettingsActivity, which is then built from that
        // intent.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        BelnovelSettingsActivity settings = Robolectric.buildActivity(BelnovelSettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Switch background = (Switch) settings.findViewById(R.id.switchBackgroundReadings);
        assertFalse(background.isChecked());
        background.performClick();
        // The system hands the service each start the app asked for, the pairing screen's and the switch's.
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class).create();
        // Each queued start is delivered in order with flags 0 and start id 1, since Robolectric
        // does not run services by itself.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.withIntent(started).startCommand(0, 1);
        }
        standIn.runUntil(() -> !RecordsServer.records(info.belnovelUserId).isEmpty(), 60);
        // Systolic 128 is the installed device's value, so the background reading reached the
        // server.
        assertEquals(new BigDecimal(128), RecordsServer.records(info.belnovelUserId).get(0).get("Systolic").getAsBigDecimal());
        assertTrue(SessionManager.getInstance().isSyncing());

        // Switching off must end syncing at once and stop BluetoothService.
        background.performClick();
        assertFalse(SessionManager.getInstance().isSyncing());
        assertEquals(BluetoothService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** The reading is shown; without a network or with its token refused nothing is stored; then it is. */
    @Test
    public void readingIsConfirmedAndSubmitted() throws Exception {
        device(FORA_BP, true);
        BluetoothActivity activity = start(FORA_BP, false);
        standIn.runUntil(() -> shown(activity) instanceof ConfirmReadingFragment, 60);
        // Systolic over diastolic with its unit, then heart rate, from the values device() gave.
        assertEquals("128 / 82 mmHg\n70 BPM", ((TextView) activity.findViewById(R.id.fragment_confirm_reading_reading)).getText().toString());

        // With no active network, confirming only shows the no-network message; the network is
        // restored before the next try.
        setNetwork(false);
        activity.findViewById(R.id.fragment_confirm_reading_confirm).performClick();
        assertEquals(activity.getString(R.string.title_nonetwork), latestDialogMessage().toString());
        setNetwork(true);

        // With an empty access token the submission is refused: nothing is stored and the flag
        // stays false.
        info.accessToken = "";
        activity.findViewById(R.id.fragment_confirm_reading_confirm).performClick();
        android.app.AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shown on confirming is captured first; a different latest dialog means the
        // refused attempt has finished.
        standIn.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != progress, 30);
        assertTrue(RecordsServer.records(info.belnovelUserId).isEmpty());
        assertFalse(AppFlags.readingSubmitted);

        info.accessToken = "token";
        activity.findViewById(R.id.fragment_confirm_reading_confirm).performClick();
        // The flag turns true only on a successful submission, and the success message is checked
        // after it.
        standIn.runUntil(() -> AppFlags.readingSubmitted, 30);
        assertEquals(activity.getString(R.string.title_belnovel_submit_success), latestDialogMessage().toString());
        List<JsonObject> stored = RecordsServer.records(info.belnovelUserId);
        // Exactly one record: neither failed attempt stored anything.
        assertEquals(1, stored.size());
        assertEquals(new BigDecimal(128), stored.get(0).get("Systolic").getAsBigDecimal());

        // Confirming the success dialog finishes the screen once the looper runs the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Several readings are listed, each ticked; those left ticked are submitted. */
    @Test
    public void severalReadingsAreSubmittedAsTicked() throws Exception {
        device(WELCH_ALLYN_BP, true);
        BluetoothActivity activity = start(FORA_BP, false);
        BluetoothPeripheral peripheral = BluetoothPeripheral.getPeripheralForID(FORA_BP);
        List<Record> readings = new ArrayList<>();
        for (int systolic : new int[]{120, 135}) {
            Biometrics reading = new Biometrics(peripheral);
            reading.setSystolic(new BigDecimal(systolic));
            reading.setDiastolic(new BigDecimal(80));
            reading.setRestingHeartrate(new BigDecimal(66));
            reading.setActivityID("reading-" + systolic);
            readings.add(reading);
        }
        // No stand-in device keeps more than one reading, so the controller's answer is played here
        // (the stand-in device is another model, which the scan passes over).
        BluetoothFragment loading = (BluetoothFragment) shown(activity);
        // readingListener is a private field of BluetoothFragment; calling its onSuccess with the
        // two Biometrics answers as a controller that read two records would.
        ReflectionHelpers.<BluetoothPeripheralControllerListener>getField(loading, "readingListener").onSuccess(null, peripheral, readings);
        standIn.runUntil(() -> shown(activity) instanceof ConfirmReadingsFragment, 10);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.fragment_confirm_readings_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows start ticked; tapping row 0 (systolic 120) unticks it, so only the 135 reading is
        // submitted.
        DeviceChoiceTest.row(list, 0).itemView.performClick();
        activity.findViewById(R.id.fragment_confirm_readings_button).performClick();
        standIn.runUntil(() -> RecordsServer.records(info.belnovelUserId).size() == 1, 30);
        assertEquals(new BigDecimal(135), RecordsServer.records(info.belnovelUserId).get(0).get("Systolic").getAsBigDecimal());
    }

    /** A failed reading of a device that pairs offers to pair it again; denied permissions close the screen. */
    @Test
    public void failuresOfferPairingAgainOrClose() throws Exception {
        device(WELCH_ALLYN_BP, true);
        // With this session user in place, reading the paired device ends in the BLE error dialog
        // checked below.
        Session.getInstance().startSessionWithUser(new User(info.organizationId, "", info.accessToken));
        BluetoothActivity activity = start(WELCH_ALLYN_BP, false);
        standIn.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10);
        android.support.v7.app.AlertDialog error = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ble_error_message), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The neutral button asks to pair again: it relaunches the screen with isPairing true and
        // finishes this one.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pairing = shadowOf(activity).getNextStartedActivity();
        assertTrue(pairing.getBooleanExtra("isPairing", false));
        assertTrue(activity.isFinishing());

        ShadowToast.reset();
        BluetoothActivity denied = start(FORA_BP, false);
        // Request code 1 with one of three results denied closes the screen with a toast; the
        // permission names are left null.
        denied.onRequestPermissionsResult(1, new String[3], new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(denied.isFinishing());
        assertEquals("Permission(s) denied!", ShadowToast.getTextOfLatestToast());
    }

    /** Bluetooth that the system does not switch on when the app asks (the person declines). */
    @Implements(BluetoothAdapter.class)
    public static class DeclinedAdapter extends ShadowBluetoothAdapter {
        /**
         * Reports failure, so the app's request never turns Bluetooth on; only setState below
         * changes the state.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    /** With Bluetooth off the screen offers Try again, when opened so and when it comes back to a pairing. */
    @Test
    @Config(shadows = DeclinedAdapter.class)
    public void bluetoothOffOffersTryAgain() throws Exception {
        device(WELCH_ALLYN_BP, false);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setState(BluetoothAdapter.STATE_OFF);
        // A screen that waited for Bluetooth would wait for ever: it comes on after 5 s only for such a screen.
        Thread person = new Thread(() -> {
            try {
                Thread.sleep(5000);
                adapter.setState(BluetoothAdapter.STATE_ON);
            } catch (InterruptedException e) {
            }
        });
        person.start();
        BluetoothActivity off = start(WELCH_ALLYN_BP, true);
        // Once setup returns the thread is interrupted, so Bluetooth stays off for the checks that
        // follow.
        person.interrupt();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        standIn.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10);
        android.app.Dialog first = ShadowDialog.getLatestDialog();

        // Bluetooth goes off while the person left the pairing; back on the screen the pairing fails and says so.
        adapter.setState(BluetoothAdapter.STATE_ON);
        // A second screen from the same pairing intent, set up while Bluetooth is on.
        ActivityController<BluetoothActivity> pairing = Robolectric.buildActivity(BluetoothActivity.class, off.getIntent()).setup();
        pairing.pause().stop();
        // Bluetooth goes off while the screen is stopped; on resume the pairing must fail and show
        // the BLE error message.
        adapter.setState(BluetoothAdapter.STATE_OFF);
        pairing.start().resume();
        standIn.runUntil(() -> ShadowDialog.getLatestDialog() != first, 10);
        assertEquals(pairing.get().getString(R.string.ble_error_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
