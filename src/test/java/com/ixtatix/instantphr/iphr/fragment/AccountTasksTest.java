/*
 * Runs the account sync and removal fragments against SiteServer inside a bare FragmentActivity
 * host whose callbacks keep only the final Boolean. setUp registers a person on the site, inserts
 * an account row and an encrypted TOKEN setting into the database, then loads that account into
 * AccountManager. AsyncTask work is made to run on the calling thread, so one idle of the main
 * looper completes a task before its result is read. The tests cover filling the account, counting
 * the record a push names, reselection when records stop being shared, site faults, a deauthorized
 * token and removal.
 */
package com.ixtatix.instantphr.iphr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;
import com.ixtatix.instantphr.iphr.security.KeyStoreHelper;
import com.ixtatix.instantphr.iphr.webservice.WebServiceClient;
import com.ixtatix.instantphr.soap.GetAuthorizedRecordsRequest;
import com.ixtatix.instantphr.soap.GetNotificationCountRequest;
import com.ixtatix.instantphr.soap.PhrSoapClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SiteServer;
import standin.StandInServer;

/** The account's sync after choosing it (SyncFragment2) or on getting started (SyncFragment), and the account removal (RecordTaskFragment). */
@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest {
    /**
     * Implementing all three callback interfaces lets one host serve every fragment. result stays
     * null if a task never reports.
     */
    public static class Host extends FragmentActivity implements SyncFragment2.TaskCallbacks, SyncFragment.SyncCallbacks, RecordTaskFragment.TaskCallbacks {
        Boolean result;

        public void onStarted() { }

        public void onProgress(int percent) { }

        public void onCancelled() { }

        public void onResult(Boolean result) { this.result = result; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.getInstance();
    private SiteServer.Account person;
    private int accountId;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Running AsyncTask work inline keeps each task on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        person = SiteServer.get().register();
        ReadingDetails row = new ReadingDetails();
        // The account row's fields are filled as follows: label with the site name, display value
        // with the service URL, type with the site URL, and unit with "Registered".
        row.setLabel(SiteServer.SITE_NAME);
        row.setDisplayValue(SiteServer.get().serviceUrl());
        row.setType(SiteServer.get().siteUrl());
        row.setUnit("Registered");
        accountId = (int) PhrDatabaseHelper.getInstance(context).insertAccount(row);
        ListItem token = new ListItem();
        token.setAccountId(accountId);
        token.setName("TOKEN");
        // The token is encrypted under the "instantPHR" alias, as setting value for the account
        // just inserted.
        token.setSubtitle(KeyStoreHelper.getInstance().encrypt("instantPHR", person.token));
        PhrDatabaseHelper.getInstance(context).insertAccountSetting(token);
        accounts.load(accountId, context, false);
        // The username starts empty. syncCountsTheRecordAPushAskedFor sets it to a record guid to
        // choose whose notification count is taken.
        accounts.setUsername("");
    }

    /**
     * Each call builds a fresh host and adds the fragment without a view under the tag "task".
     * commitNow attaches it before the start call, which is chosen by the fragment's type.
     */
    private Boolean run(java.util.function.Function<Host, Fragment> task) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Fragment fragment = task.apply(host);
        host.getSupportFragmentManager().beginTransaction().add(fragment, "task").commitNow();
        if (fragment instanceof SyncFragment2) ((SyncFragment2) fragment).startSync();
        else if (fragment instanceof SyncFragment) ((SyncFragment) fragment).startSync();
        else ((RecordTaskFragment) fragment).startTask();
        shadowOf(Looper.getMainLooper()).idle();
        return host.result;
    }

    @Test
    public void syncFillsTheAccountFromTheSite() {
        assertTrue(run(SyncFragment2::new));
        // The registered person has two records on the site, and the sync copies both.
        assertEquals(2, accounts.getRecords().size());
        assertEquals(person.selectedGuid, accounts.getSelectedRecord().recordGuid);
        assertEquals(SiteServer.get().menu(), accounts.getMenuXml());
        assertEquals(person.records.get(0).notificationCount, accounts.getNotificationCount());
        assertTrue(accounts.getDataSession().isComplete());
        assertEquals(SiteServer.SITE_CODE, accounts.getDataSession().organizationId);
    }

    @Test
    public void syncCountsTheRecordAPushAskedFor() {
        SiteServer.Record child = person.records.get(1);
        child.notificationCount = 5;
        accounts.setUsername(child.guid);
        assertTrue(run(SyncFragment2::new));
        assertEquals(5, accounts.getNotificationCount());
    }

    @Test
    public void syncAfterTheSiteStopsSharingTheChosenRecordSelectsTheFirstOrNone() {
        accounts.setSelectedIndex(1);
        // The site drops the selected record and names its guid as selected. Sync then falls back
        // to the first remaining record, and with no records left the selection becomes null.
        person.selectedGuid = person.records.remove(1).guid;
        assertTrue(run(SyncFragment2::new));
        assertEquals(person.records.get(0).guid, accounts.getSelectedRecord().recordGuid);
        person.records.clear();
        assertTrue(run(host -> new SyncFragment()));
        assertNull(accounts.getSelectedRecord());
    }

    @Test
    public void syncForARecordNoLongerSharedSucceedsWithNoCurrentRecord() {
        // The guid matches no record, yet both sync fragments still report success.
        person.selectedGuid = "gone";
        accounts.setUsername("gone");
        assertTrue(run(SyncFragment2::new));
        assertTrue(run(host -> new SyncFragment()));
    }

    @Test
    public void siteFaultsGiveNoAnswer() throws Exception {
        // Each call with an unknown token or guid yields an incomplete session or null rather than
        // an answer.
        assertFalse(new WebServiceClient(SiteServer.get().serviceUrl()).getBelnovelToken(person.token, "gone").isComplete());
        PhrSoapClient client = new PhrSoapClient();
        client.url = SiteServer.get().serviceUrl();
        GetAuthorizedRecordsRequest records = new GetAuthorizedRecordsRequest();
        records.encryptedAuthToken = "gone";
        assertNull(client.getAuthorizedRecords(records));
        GetNotificationCountRequest count = new GetNotificationCountRequest();
        count.recordGuid = "gone";
        assertNull(client.getNotificationCount(count));
    }

    @Test
    public void syncOfADeauthorizedTokenFails() {
        // The token is deauthorized at the site first, so the following sync reports false.
        assertTrue(new WebServiceClient(SiteServer.get().serviceUrl()).deAuthorizeToken(person.token));
        assertFalse(run(SyncFragment2::new));
    }

    @Test
    public void removingARegisteredAccountDeauthorizesItsTokenAndDeletesIt() {
        // Removal deauthorizes the token at the site, sets the account's sequence to -1 and leaves
        // its TOKEN setting unset.
        RecordTaskFragment remove = new RecordTaskFragment(PhrDatabaseHelper.getInstance(context).getAccount(accountId), accountId);
        remove.setMode(RecordTaskFragment.Mode.Remove);
        assertTrue(run(host -> remove));
        assertNull(SiteServer.get().accountOf(person.token));
        assertEquals(-1, PhrDatabaseHelper.getInstance(context).getAccount(accountId).getSequence());
        assertTrue(PhrDatabaseHelper.getInstance(context).getAccountSetting(accountId, "TOKEN").isUnset());
    }
}
