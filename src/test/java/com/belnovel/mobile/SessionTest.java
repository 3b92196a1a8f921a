/*
 * Robolectric tests of Session submitting records to the records server that setUp starts. Each
 * test starts a session for its own user and registers a listener that files each success in
 * submitted and each failure in failed. awaitAnswers then runs the main looper until enough
 * answers arrive, and RecordsServer.records shows what the server stored for that user.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.RecordsServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * JUnit makes a new instance for each test, so both lists start empty, while the Session
     * singleton's listener is replaced by each startSession call.
     */
    private final List<Record> submitted = new ArrayList<>();
    private final List<Error> failed = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        BelnovelMobile.getInstance().initialize(context);
    }

    private void startSession(String user, String token) {
        Session.getInstance().startSessionWithUser(new User("DEMO01", user, token));
        Session.getInstance().setSessionListener(new SessionListener() {
            @Override
            public void didSubmitRecord(Record record) {
                submitted.add(record);
            }

            @Override
            public void didFailToSubmitRecord(Record record, Error error) {
                failed.add(error);
            }
        });
    }

    private static Biometrics bloodPressure() {
        // The empty body makes an anonymous subclass, which is enough of a peripheral to build the
        // record from.
        Peripheral monitor = new Peripheral(Peripheral.ConnectionType.BT) {
        };
        Biometrics record = new Biometrics(monitor);
        record.setSystolic(new BigDecimal("120"));
        record.setDiastolic(new BigDecimal("80"));
        return record;
    }

    /**
     * Up to 500 rounds of 10 ms, about five seconds, each running what was posted to the main
     * looper so callbacks delivered there reach the lists; it returns quietly on timeout and
     * leaves the assertions to report a missing answer.
     */
    private void awaitAnswers(int count) throws InterruptedException {
        for (int i = 0; i < 500 && submitted.size() + failed.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the shadowed active network to Wi-Fi, connected or disconnected, for anything that
        // asks the ConnectivityManager.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void submittedRecordReachesTheServerAndComesBackWithItsId() throws Exception {
        startSession("user-a", "access-a");
        Biometrics record = bloodPressure();

        Session.getInstance().submitRecord(record);
        awaitAnswers(1);

        assertEquals(0, failed.size());
        assertEquals(1, submitted.size());
        List<JsonObject> stored = RecordsServer.records("user-a");
        assertEquals(1, stored.size());
        // The id the server stored must be the one set on the record the listener received.
        assertEquals(stored.get(0).get("RecordID").getAsString(), submitted.get(0).getRecordID());
        assertEquals("Biometrics", stored.get(0).get("RecordType").getAsString());
        assertEquals(120, stored.get(0).get("Systolic").getAsInt());
    }

    @Test
    public void recordSubmittedWithoutNetworkIsQueuedAndSentWhenTheNetworkReturns() throws Exception {
        startSession("user-b", "access-b");
        setNetwork(false);

        Session.getInstance().submitRecords(Collections.<Record>singletonList(bloodPressure()));
        // No answer is expected here, so this waits the full five seconds before the test checks
        // that the record was neither sent nor failed.
        awaitAnswers(1);

        assertEquals(0, submitted.size() + failed.size());
        assertTrue(RecordsServer.records("user-b").isEmpty());

        startSession("user-b", "access-b"); // the app restores the session before each submission
        setNetwork(true);
        // The test expects this connectivity broadcast, with no-connectivity false, to send the
        // held record; awaitAnswers(1) then waits for it.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        awaitAnswers(1);

        assertEquals(1, submitted.size());
        assertEquals(RecordsServer.records("user-b").get(0).get("RecordID").getAsString(),
                submitted.get(0).getRecordID());
    }

    @Test
    public void refusedTokenEndsInFailureWithoutAnId() throws Exception {
        startSession("user-c", "");
        Biometrics record = bloodPressure();

        Session.getInstance().submitRecord(record);
        awaitAnswers(1);

        assertEquals(1, failed.size());
        // A failed submission must leave the record without an id.
        assertNull(record.getRecordID());
        assertTrue(RecordsServer.records("user-c").isEmpty());
    }
}
