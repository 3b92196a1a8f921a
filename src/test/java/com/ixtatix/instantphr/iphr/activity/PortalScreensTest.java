/*
 * Runs the portal, MainActivity, and the record switcher under Robolectric after a sign-in, and
 * checks that the drawer, bottom tabs, badge, downloads, permission requests, idle lock, back
 * navigation and sign-out follow what the SiteServer serves. setUp keeps the SiteServer from
 * Screens.start in site, and each test keeps its signed-in account in person; a test changes them
 * to change what the site returns next. webView reads the screen's WebView, which the tests drive
 * either through its shadow's clients or through Screens.play, whose result must be true. Work
 * that runs in the background is settled by idle or, in one test, by a dedicated executor.
 */
package com.ixtatix.instantphr.iphr.activity;

import static com.ixtatix.instantphr.iphr.activity.Screens.follow;
import static com.ixtatix.instantphr.iphr.activity.Screens.idle;
import static com.ixtatix.instantphr.iphr.activity.Screens.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SiteServer;

/** The portal (MainActivity) after sign-in: drawer menu, bottom navigation, badge, record switching, time-out, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class PortalScreensTest {
    private SiteServer site;
    private SiteServer.Account person;

    @Before
    public void setUp() throws Exception {
        site = Screens.start();
    }

    /**
     * The WebView is the first child of the placeholder frame rather than a view with its own id;
     * the cast fails if the screen lays it out differently.
     */
    private static WebView webView(Activity screen) {
        return (WebView) ((FrameLayout) screen.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    @Test
    public void drawerMenuAndNotificationBadgeComeFromTheSite() {
        person = Screens.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView drawer = main.findViewById(android.R.id.list);
        // The drawer lists the four menu entries the site sends; picking entry 0 loads the home
        // page.
        assertEquals(4, drawer.getAdapter().getCount());
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        assertEquals(site.siteUrl() + "/m/pages/home.aspx", shadowOf(webView(main)).getLastLoadedUrl());

        TextView badge = main.getWindow().getDecorView().findViewById(R.id.actionbar_notification_textview);
        // A single-digit count shows padded as " 2 ", while the count 12 after the refresh
        // broadcast shows as "12" without padding.
        assertEquals(" 2 ", badge.getText().toString());
        person.records.get(0).notificationCount = 12;
        main.sendBroadcast(new Intent("com.ixtatix.instantphr.refreshCount"));
        idle();
        assertEquals("12", badge.getText().toString());
    }

    @Test
    public void bottomTabsOpenTheSitesFirstPagesOnAMiniMenuSite() {
        // Only a site with the mini menu enabled gives the portal four bottom tabs, the last
        // titled Help, and a rounded profile icon.
        site.miniMenuEnabled = true;
        Screens.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        BottomNavigationView tabs = main.findViewById(R.id.navigation);
        Menu pages = tabs.getMenu();
        assertEquals(4, pages.size());
        assertEquals("Help", pages.getItem(3).getTitle());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.profile_image).getIcon() instanceof RoundedBitmapDrawable);
        String[] paths = {"m/pages/home.aspx", "m/pages/notifications.aspx", ""};
        // Tabs are pressed from 2 down to 0, so each press lands on a tab other than the one just
        // used; tab 2 loads the site root, since its path is empty, and tab 3 is not pressed.
        for (int i = paths.length - 1; i >= 0; i--) {
            ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
            assertEquals(site.siteUrl() + "/" + paths[i], shadowOf(webView(main)).getLastLoadedUrl());
        }
    }

    @Test
    public void recordSwitcherChangesTheSelectedRecord() {
        person = Screens.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.profile_image));
        RecordSwitcherActivity switcher = follow(main, RecordSwitcherActivity.class);
        // A cancelled result goes back to the portal first, before the successful switch.
        shadowOf(main).receiveResult(switcher.getIntent(), Activity.RESULT_CANCELED, null);
        String other = person.records.get(1).guid;
        // Loading the success URL with a recordid asks for confirmation; after the positive button
        // the switcher finishes with a result naming that record.
        assertTrue(play(webView(switcher), site.siteUrl() + AppConfig.getAccountInfo().recordSwitcherSuccessUrl + "?recordid=" + other));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(switcher.isFinishing());
        shadowOf(main).receiveResult(switcher.getIntent(), Activity.RESULT_OK,
                shadowOf(switcher).getResultIntent());
        assertEquals(other, AccountManager.getInstance().getSelectedRecord().recordGuid);
    }

    @Test
    public void recordSwitcherFetchesARecordItHasNotGotOrKeepsTheCurrentOne() throws Exception {
        person = Screens.signIn();
        // A record made by a fresh registration is added to this person, so the switcher must
        // fetch a record the app has not got yet.
        SiteServer.Record added = site.register().records.get(1);
        person.records.add(added);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Background tasks run on this single worker thread, so switchTo can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        assertEquals(added.guid, switchTo("?recordid=" + added.guid, worker));
        // Once the site forgets its accounts, an unknown recordid leaves the current record,
        // record 0, selected.
        site.accounts.clear();
        assertEquals(person.records.get(0).guid, switchTo("?recordid=unknown", worker));
    }

    private String switchTo(String query, ExecutorService worker) throws Exception {
        RecordSwitcherActivity switcher = Robolectric.buildActivity(RecordSwitcherActivity.class).setup().get();
        WebView page = webView(switcher);
        // shouldOverrideUrlLoading is called directly on the client, which starts the record
        // lookup and shows the confirmation.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, site.siteUrl() + AppConfig.getAccountInfo().recordSwitcherSuccessUrl + query);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // An empty task on a single-thread executor completes only after the tasks queued before
        // it, so get waits for the lookup; idle then runs its main-thread follow-up.
        worker.submit(() -> { }).get();
        idle();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The result extra recordId holds the record the switcher settled on.
        return shadowOf(switcher).getResultIntent().getStringExtra("recordId");
    }

    @Test
    public void onlyTheSiteGetsTheTokenAndTheDevicesAndAFileNeedsNoName() {
        person = Screens.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Storage permission is granted first, so both downloads reach the DownloadManager.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(webView(main)).getDownloadListener().onDownloadStart(site.siteUrl() + "/m/file.aspx?id=1", "", "attachment", "application/pdf", 9);
        shadowOf(webView(main)).getDownloadListener().onDownloadStart("http://files.example/f.aspx?id=2", "", "attachment; filename=a.pdf", "application/pdf", 9);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // Only the URL on the site's own host gets the account token appended as mToken; the other
        // host's URL is queued unchanged, and a plain attachment header with no file name still
        // downloads.
        assertEquals(site.siteUrl() + "/m/file.aspx?id=1&mToken=" + person.token, shadowOf(downloads.getRequest(0)).getUri().toString());
        assertEquals("http://files.example/f.aspx?id=2", shadowOf(downloads.getRequest(1)).getUri().toString());

        List<String> answers = new ArrayList<>();
        // The camera request from the site's origin is granted and the one from another host is
        // denied, in that order.
        for (String origin : new String[] {site.siteUrl(), "http://files.example"}) {
            shadowOf(webView(main)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin + "/"); }
                @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { answers.add("grant"); }
                @Override public void deny() { answers.add("deny"); }
            });
        }
        assertEquals(Arrays.asList("grant", "deny"), answers);
    }

    @Test
    public void idleSessionLocksToThePin() {
        person = Screens.signIn();
        MainActivity main = Screens.portal();
        // Moving the main looper one second past the auto-lock time-out locks the portal and opens
        // PIN entry with timedout set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.getAccountInfo().autoLockTimeOutSeconds + 1));
        assertTrue(follow(main, PinEntryActivity.class).getIntent().getBooleanExtra("timedout", false));
    }

    @Test
    public void backWalksThePagesThenAsksBeforeLeaving() {
        person = Screens.signIn();
        MainActivity main = Screens.portal();
        WebView page = webView(main);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Two finished pages build the back history, so the first back reloads home.aspx.
        client.onPageFinished(page, site.siteUrl() + "/m/pages/home.aspx");
        client.onPageFinished(page, site.siteUrl() + "/m/pages/labs.aspx");
        main.onBackPressed();
        assertEquals(site.siteUrl() + "/m/pages/home.aspx", shadowOf(page).getLastLoadedUrl());
        // With no page left to go back to, back asks for confirmation; accepting finishes the
        // portal and logs out.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_exit_text), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void signingOutRemovesTheAccount() {
        person = Screens.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sign-out URL opens a confirmation that names the person; accepting removes every
        // stored account and goes to profile setup.
        assertTrue(play(webView(main), site.siteUrl() + AppConfig.getAccountInfo().signoutUrl));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(person.personName));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        follow(main, SetupProfileActivity.class);
        assertEquals(0, PhrDatabaseHelper.getInstance(main).getAccounts().size());
    }
}
