/*
 * Drives SHealthService through start intents against HealthPlatform, health data the tests fill
 * and control, and checks what reaches RecordsServer and what the service broadcasts locally. Each
 * test starts a session for its own user so uploads don't mix, inserts readings, sends
 * addSubscriptions, fetchHistory or removeSHealthSubscriptions, then settles by alternating
 * main-looper idling with waits on the service's executor. Error and permission broadcasts are
 * captured in told, in arrival order.
 */
package com.belnovel.mobile.shealth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.google.gson.JsonObject;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.RecordsServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SHealthServiceTest {
    static final String BP = "com.samsung.health.blood_pressure";
    static final String GLUCOSE = "com.samsung.health.blood_glucose";
    static final String WEIGHT = "com.samsung.health.weight";

    /**
     * Every ACTION_ERROR and ACTION_PERMISSIONS_CHANGED intent of the test, in order; assertions
     * index into it.
     */
    private final List<Intent> told = new ArrayList<>();
    /**
     * One created service per test; the last test replaces it midway to connect again.
     */
    private ServiceController<SHealthService> service;

    @Before
    public void setUp() throws Exception {
        // The server is started and HealthPlatform reset before the service exists, so its first
        // connection sees only this test's data.
        StandInServer.start();
        HealthPlatform.reset();
        Context context = RuntimeEnvironment.getApplication();
        BelnovelMobile.getInstance().initialize(context);
        // the library keeps the first test's context, and with it the stored subscriptions
        SHealthSharedPrefsManager.removeSHealthSubscriptions(SHealthSharedPrefsManager.getSHealthSubscriptions());
        IntentFilter filter = new IntentFilter(SHealthProxy.ACTION_ERROR);
        filter.addAction(SHealthProxy.ACTION_PERMISSIONS_CHANGED);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, filter);
        // create() runs only onCreate; each action reaches the service through send.
        service = Robolectric.buildService(SHealthService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * A row with a start time and two float properties; a third, such as the pulse, is put on
     * afterwards.
     */
    static HealthData reading(String property, float value, String otherProperty, float otherValue) {
        HealthData data = new HealthData();
        data.putLong("start_time", 1500000000000L);
        data.putFloat(property, value);
        data.putFloat(otherProperty, otherValue);
        return data;
    }

    /** Sends the service an intent as the app does and lets the connection and permission answers arrive. */
    private void send(String action, String... types) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SHealthService.class);
        // The action gets the service's package prefix and the types go in the subscriptions
        // extra; start id 1 is fixed.
        service.get().onStartCommand(intent.setAction("com.belnovel.mobile.shealth." + action).putExtra("subscriptions", types), 0, 1);
        settle();
    }

    /** Waits for the service's reads and the records server's answers. */
    private void settle() throws Exception {
        // Twenty rounds of: run posted main-looper work, wait for an empty task on the service's
        // executor, which on an executor running tasks in order means earlier ones are done, then
        // sleep 10 ms for other threads. Work that hops between looper and executor more than
        // twenty times, or takes longer than about 200 ms plus task time, isn't waited for.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            service.get().executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
            Thread.sleep(10);
        }
        // A last idle delivers whatever the final round posted.
        ShadowLooper.idleMainLooper();
    }

    private List<JsonObject> awaitRecords(String user, int count) throws Exception {
        // Up to 200 settles, stopping once the user has count records; whatever is there is
        // returned, so a shortfall shows as a failed size assertion.
        for (int i = 0; i < 200 && RecordsServer.records(user).size() < count; i++) {
            settle();
        }
        return RecordsServer.records(user);
    }

    @Test
    public void subscribedHistoryOfBloodPressureGlucoseAndWeightReachesTheRecordsServer() throws Exception {
        // Each test uses its own user name, so RecordsServer.records(user) holds only that test's
        // uploads.
        Session.getInstance().startSessionWithUser(new User("DEMO01", "shealth-history", "token"));
        HealthData bp = reading("systolic", 120, "diastolic", 80);
        bp.putFloat("pulse", 70);
        HealthPlatform.insert(BP, bp);
        HealthPlatform.insert(GLUCOSE, reading("glucose", 5.5f, "meal_type", 0));
        HealthPlatform.insert(WEIGHT, reading("weight", 72.5f, "height", 0));

        // Subscribing stores the three types in shared preferences before history is fetched.
        send("addSubscriptions", BP, GLUCOSE, WEIGHT);
        assertEquals(new HashSet<>(Arrays.asList(BP, GLUCOSE, WEIGHT)), SHealthSharedPrefsManager.getSHealthSubscriptions());
        send("fetchHistory", BP, GLUCOSE, WEIGHT);

        List<JsonObject> records = awaitRecords("shealth-history", 3);
        assertEquals(3, records.size());
        for (JsonObject record : records) {
            switch (record.get("RecordType").getAsString()) {
                case "Biometrics":
                    assertEquals(120, record.get("Systolic").getAsInt());
                    assertEquals(80, record.get("Diastolic").getAsInt());
                    assertEquals(70, record.get("RestingHeartrate").getAsInt());
                    // The blood pressure row's datauuid becomes the record's ActivityID.
                    assertEquals(bp.getString("datauuid"), record.get("ActivityID").getAsString());
                    break;
                case "Diabetes":
                    // The glucose value 5.5 arrives as about 99.09, that is 5.5 × 18.016.
                    assertEquals(99.09, record.get("BloodGlucose").getAsDouble(), 0.01);
                    break;
                default:
                    // Any record that is neither Biometrics nor Diabetes is taken to be the weight
                    // record.
                    assertEquals(72.5, record.get("Weight").getAsDouble(), 0.001);
            }
        }
    }

    @Test
    public void newReadingOfASubscribedTypeIsSubmittedUntilTheSubscriptionIsRemoved() throws Exception {
        Session.getInstance().startSessionWithUser(new User("DEMO01", "shealth-observed", "token"));
        send("addSubscriptions", WEIGHT);
        Thread.sleep(2); // readings updated after the observer started are new

        HealthPlatform.insert(WEIGHT, reading("weight", 80, "height", 180));
        // The observer picks up the insert and the service uploads Weight 80 as the only record.
        assertEquals(80, awaitRecords("shealth-observed", 1).get(0).get("Weight").getAsInt());

        send("removeSHealthSubscriptions", WEIGHT);
        HealthPlatform.insert(WEIGHT, reading("weight", 81, "height", 180));
        // One settle is enough to show the 81 reading isn't sent: the count stays at one.
        settle();
        assertEquals(1, RecordsServer.records("shealth-observed").size());
        // Removing the only type leaves no stored subscriptions.
        assertTrue(SHealthSharedPrefsManager.getSHealthSubscriptions().isEmpty());
    }

    @Test
    public void unknownTypeRefusedPermissionAndFailedConnectionAreToldToTheApp() throws Exception {
        Session.getInstance().startSessionWithUser(new User("DEMO01", "shealth-errors", "token"));
        HealthPlatform.insert(GLUCOSE, reading("glucose", 5.5f, "meal_type", 0));
        // Glucose has data, but its read permission is refused.
        HealthPlatform.refused.add(GLUCOSE);

        // Three types: one the service doesn't know, the refused glucose, and sleep.
        send("fetchHistory", "com.example.unknown", GLUCOSE, "com.samsung.health.sleep");

        // The permission answer comes first and names only glucose as denied.
        assertEquals(SHealthProxy.ACTION_PERMISSIONS_CHANGED, told.get(0).getAction());
        assertArrayEquals(new String[]{GLUCOSE}, told.get(0).getStringArrayExtra(SHealthProxy.DENIED_KEY));
        // the sleep type is known and kept out of records; only the unknown one is an error
        assertEquals(2, told.size());
        assertEquals(SHealthError.INVALID_DATA_TYPE, told.get(1).getSerializableExtra(SHealthProxy.ERROR_KEY));
        assertTrue(RecordsServer.records("shealth-errors").isEmpty());

        // The error is set before the service is rebuilt, so its new connection meets it.
        HealthPlatform.connectionError = new HealthConnectionErrorResult(1, false);
        service.destroy();
        service = Robolectric.buildService(SHealthService.class).create();
        send("addSubscriptions", WEIGHT);
        // The failure is the third broadcast, after the two from the fetch, since told is never
        // cleared within a test.
        assertEquals(SHealthError.CONNECTION_FAILED, told.get(2).getSerializableExtra(SHealthProxy.ERROR_KEY));
    }
}
