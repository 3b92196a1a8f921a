package com.ixtatix.instantphr.iphr.activity;

import static com.ixtatix.instantphr.iphr.activity.Screens.follow;
import static com.ixtatix.instantphr.iphr.activity.Screens.idle;
import static com.ixtatix.instantphr.iphr.activity.Screens.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.Menu;
import android.view.ViewGroup;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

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

    private static WebView webView(Activity screen) {
        return (WebView) ((FrameLayout) screen.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    @Test
    public void drawerMenuAndNotificationBadgeComeFromTheSite() {
        person = Screens.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView drawer = main.findViewById(android.R.id.list);
        assertEquals(4, drawer.getAdapter().getCount());
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        assertEquals(site.siteUrl() + "/m/pages/home.aspx", shadowOf(webView(main)).getLastLoadedUrl());

        TextView badge = main.getWindow().getDecorView().findViewById(R.id.actionbar_notification_textview);
        assertEquals(" 2 ", badge.getText().toString());
        person.records.get(0).notificationCount = 12;
        main.sendBroadcast(new Intent("com.ixtatix.instantphr.refreshCount"));
        idle();
        assertEquals("12", badge.getText().toString());
    }

    @Test
    public void bottomTabsOpenTheSitesFirstPagesOnAMiniMenuSite() {
        site.miniMenuEnabled = true;
        Screens.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        BottomNavigationView tabs = main.findViewById(R.id.navigation);
        Menu pages = tabs.getMenu();
        assertEquals(4, pages.size());
        assertEquals("Help", pages.getItem(3).getTitle());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.profile_image).getIcon() instanceof RoundedBitmapDrawable);
        String[] paths = {"m/pages/home.aspx", "m/pages/notifications.aspx", ""};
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
        String other = person.records.get(1).guid;
        assertTrue(play(webView(switcher), site.siteUrl() + AppConfig.getAccountInfo().recordSwitcherSuccessUrl + "?recordid=" + other));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(switcher.isFinishing());
        shadowOf(main).receiveResult(switcher.getIntent(), Activity.RESULT_OK,
                shadowOf(switcher).getResultIntent());
        assertEquals(other, AccountManager.getInstance().getSelectedRecord().recordGuid);
    }

    @Test
    public void idleSessionLocksToThePin() {
        person = Screens.signIn();
        MainActivity main = Screens.portal();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.getAccountInfo().autoLockTimeOutSeconds + 1));
        assertTrue(follow(main, PinEntryActivity.class).getIntent().getBooleanExtra("timedout", false));
    }

    @Test
    public void backWalksThePagesThenAsksBeforeLeaving() {
        person = Screens.signIn();
        MainActivity main = Screens.portal();
        WebView page = webView(main);
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageFinished(page, site.siteUrl() + "/m/pages/home.aspx");
        client.onPageFinished(page, site.siteUrl() + "/m/pages/labs.aspx");
        main.onBackPressed();
        assertEquals(site.siteUrl() + "/m/pages/home.aspx", shadowOf(page).getLastLoadedUrl());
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
        assertTrue(play(webView(main), site.siteUrl() + AppConfig.getAccountInfo().signoutUrl));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(person.personName));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        follow(main, SetupProfileActivity.class);
        assertEquals(0, PhrDatabaseHelper.getInstance(main).getAccounts().size());
    }
}
