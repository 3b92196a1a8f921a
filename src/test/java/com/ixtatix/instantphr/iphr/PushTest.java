/*
 * Tests the push path inside Robolectric. setUp stores an account and its PHRPERSONHASH setting,
 * and push delivers a message to FCMMessagingService as the system starts it. Depending on the
 * message's dphash and the open record, the service posts a notification under the account id,
 * updates the record list's count or drops the message. Other tests drive the token service, the
 * GCM receiver and the restart receiver and check the services they start.
 */
package com.ixtatix.instantphr.iphr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixtatix.instantphr.GRHSensorService;
import com.ixtatix.instantphr.iphr.activity.ResultActivity;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;
import com.ixtatix.instantphr.soap.PatientRecord;
import com.ixtatix.instantphr.soap.RecordList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Push messages and the background services and receivers around them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Field initializers run per test instance, so these belong to the current test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Row id of the account from setUp; it is the notification id, the intent's AccountId and, as
     * "hash-" + id, the person hash.
     */
    private int accountId;

    @Before
    public void setUp() {
        ReadingDetails row = new ReadingDetails();
        row.setLabel("Demo Health Site");
        row.setUnit("Registered");
        // The label becomes the notification's text; the row id is cast to int for notification
        // and intent ids.
        accountId = (int) PhrDatabaseHelper.getInstance(app).insertAccount(row);
        ListItem hash = new ListItem();
        hash.setAccountId(accountId);
        // A PHRPERSONHASH setting links the hash a push carries to this account.
        hash.setName("PHRPERSONHASH");
        hash.setSubtitle("hash-" + accountId);
        PhrDatabaseHelper.getInstance(app).insertAccountSetting(hash);
    }

    /** A push as the system delivers it: the messaging service started with the message in its intent's extras. */
    private void push(String personHash) {
        // Extras carry the message: payload becomes the title, rguid the record, dphash the person
        // and count the unread count.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, FCMMessagingService.class)
                .putExtra("from", "site").putExtra("payload", "A new lab result is ready").putExtra("rguid", "record-1")
                .putExtra("dphash", personHash).putExtra("count", "3");
        // No looper is idled afterwards, so the message's handling has to finish within
        // startCommand for the assertions to see it.
        Robolectric.buildService(FCMMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void messageForAStoredPersonShowsANotificationOpeningTheResult() {
        push("hash-" + accountId);
        // Looked up by accountId, so a notification posted under any other id fails here.
        Notification shown = shadowOf(notifications).getNotification(accountId);
        assertEquals("A new lab result is ready", shadowOf(shown).getContentTitle());
        assertEquals("Demo Health Site", shadowOf(shown).getContentText());
        // The content PendingIntent's saved intent shows what a tap opens.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ResultActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(accountId, opens.getIntExtra("AccountId", 0));
        assertEquals("record-1", opens.getStringExtra("RecordId"));
    }

    @Test
    public void messageForTheOpenRecordRefreshesThePortalsCount() {
        AccountManager accounts = AccountManager.getInstance();
        // Loads the account and makes record-1 the selected record in a ready list, the state in
        // which a push for that record updates the count.
        accounts.load(accountId, app, false);
        PatientRecord record = new PatientRecord();
        record.recordGuid = "record-1";
        record.isCurrentlySelected = true;
        RecordList list = new RecordList();
        list.add(record);
        accounts.setRecordList(list);
        accounts.setReady(true);
        push("hash-" + accountId);
        // The count extra "3" is stored as the int 3.
        assertEquals(3, accounts.getNotificationCount());
        // The refresh goes out as an application-wide broadcast, which the application's shadow
        // records, not a local one.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.ixtatix.instantphr.refreshCount".equals(i.getAction())));
    }

    @Test
    public void messageForAnUnknownPersonIsDropped() {
        // No stored account has this hash.
        push("someone-else");
        // size() counts every posted notification, so none at all may be shown.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void newPushTokenIsHandedToThePortal() {
        // A one-element array lets the anonymous receiver hand the token back.
        String[] received = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getStringExtra("token");
            }
        }, new IntentFilter("tokenReceiver"));
        Robolectric.buildService(FCMInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // LocalBroadcastManager delivers through the main looper, so it is idled before received
        // is read.
        ShadowLooper.idleMainLooper();
        // Compared with whatever FirebaseInstanceId gives in this environment, not with a fixed
        // string.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), received[0]);
    }

    @Test
    public void gcmBroadcastWakesTheSensorServiceWhichFindsThePersonsAccount() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "A new lab result is ready").putExtra("rguid", "record-1").putExtra("dphash", "hash-" + accountId);
        // The receiver is called directly with the application as context; it should start
        // GRHSensorService rather than handle the message itself.
        new GcmBroadcastReceiver().onReceive(app, message);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GRHSensorService.class.getName(), started.getComponent().getClassName());
        // The recorded start intent goes to the service, so it sees the same extras.
        GRHSensorService service = Robolectric.buildService(GRHSensorService.class, started).create().startCommand(0, 1).get();
        // stopTimer keeps the service's timer from running on past the test.
        service.stopTimer();
        // The service's choice of account shows only in its log under the GRHSensorService tag.
        assertTrue(ShadowLog.getLogsForTag("GRHSensorService").stream().anyMatch(l -> l.msg.startsWith("Selected Account")));
    }

    @Test
    public void restartBroadcastBringsTheMessagingServiceBackInTheForeground() {
        // Called directly; the RestartSensor action should start FCMMessagingService and set
        // AppFlags.foregroundStartPending.
        new RestartServiceReceiver().onReceive(app, new Intent("com.ixtatix.instantphr.RestartSensor"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FCMMessagingService.class.getName(), started.getComponent().getClassName());
        assertTrue(AppFlags.foregroundStartPending);
        // setupService runs create and a start command; by then the flag must be cleared and a
        // foreground notification shown.
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        assertFalse(AppFlags.foregroundStartPending);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
