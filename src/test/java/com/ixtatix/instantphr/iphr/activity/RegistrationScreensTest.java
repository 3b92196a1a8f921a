/*
 * Walks a new person through the site code, web registration, site information, PIN creation and
 * the first sync under Robolectric, checking each screen started and what the database,
 * AccountManager and PinManager hold. setUp starts the SiteServer and stores a push registration
 * id, so the code screen can go on without fetching one; the push-id test deletes it to take the
 * fetch route. Tests that change the static SiteServer.SITE_CODE or RegistryClient.registryUrl put
 * the old value back in a finally block, because static values stay set for later tests. enter
 * types a PIN by pressing the on-screen digit keys.
 */
package com.ixtatix.instantphr.iphr.activity;

import static com.ixtatix.instantphr.iphr.activity.Screens.follow;
import static com.ixtatix.instantphr.iphr.activity.Screens.idle;
import static com.ixtatix.instantphr.iphr.activity.Screens.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;
import com.ixtatix.instantphr.iphr.security.KeyStoreHelper;
import com.ixtatix.instantphr.iphr.security.PinManager;
import com.ixtatix.instantphr.iphr.security.PinMode;
import com.ixtatix.instantphr.iphr.webservice.RegistryClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SiteServer;

/** Site code, web registration, site information, PIN creation and the first sync, as a new person meets them. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationScreensTest {
    /**
     * Both fields are set at construction, before setUp runs Screens.start.
     */
    private final Context context = Screens.context();
    private final PhrDatabaseHelper db = PhrDatabaseHelper.getInstance(Screens.context());
    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        site = Screens.start();
        Screens.storeRegId();
    }

    @Test
    public void knownSiteCodeOpensRegistrationOrWarnsOfAnAccountThere() {
        // The same code screen leads to registration while no account exists there, and to the
        // site-exists warning once one is registered.
        follow(Robolectric.buildActivity(CodeInputActivity.class).setup().get(), WebRegisterActivity.class);
        Screens.register();
        follow(Robolectric.buildActivity(CodeInputActivity.class).setup().get(), SiteExistWarnActivity.class);
    }

    @Test
    public void unknownSiteCodeIsShownAsAnErrorAndALinksCodeIsLookedUp() {
        // Changing the site's code makes the app's own code unknown, so the code screen shows its
        // error title.
        SiteServer.SITE_CODE = "OTHER";
        try {
            CodeInputActivity screen = Robolectric.buildActivity(CodeInputActivity.class).setup().get();
            idle();
            assertEquals(context.getString(R.string.title_codeinput_error),
                    ((TextView) screen.findViewById(R.id.lblCodeInputTitle)).getText().toString());
            screen.helpLinkView.performClick();
            follow(screen, AppCodeHelpActivity.class);
            // A code passed in the intent extra is looked up instead, and the matching code
            // reaches registration.
            follow(Robolectric.buildActivity(CodeInputActivity.class,
                    new Intent(context, CodeInputActivity.class).putExtra("code", "OTHER")).setup().get(), WebRegisterActivity.class);
        } finally {
            SiteServer.SITE_CODE = AppFlags.environmentName;
        }
    }

    @Test
    public void unreachableRegistryAsksToCheckTheNetwork() {
        String registry = RegistryClient.registryUrl;
        // Loopback port 1 makes the registry lookup fail, so the screen asks to check the network
        // and closes on the positive button.
        RegistryClient.registryUrl = "http://127.0.0.1:1/registry/instance.aspx";
        try {
            CodeInputActivity screen = Robolectric.buildActivity(CodeInputActivity.class).setup().get();
            idle();
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context.getString(R.string.title_check_network_connection), shadowOf(error).getMessage().toString());
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(screen.isFinishing());
        } finally {
            RegistryClient.registryUrl = registry;
        }
    }

    @Test
    public void siteCodeGoesOnOnceThePushIdIsFetched() {
        // Deleting REGID and re-initialising AppConfig leaves no push id, so the code screen first
        // starts RegistrationTokenActivity.
        db.deleteMySetting("REGID");
        AppConfig.initialize(context);
        ActivityController<CodeInputActivity> screen = Robolectric.buildActivity(CodeInputActivity.class).setup();
        follow(screen.get(), RegistrationTokenActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Restarting the code screen after the short wait lets it go on to registration now that
        // the id has been fetched.
        screen.pause().stop().restart();
        idle();
        assertEquals(WebRegisterActivity.class.getName(), Screens.next().getComponent().getClassName());
    }

    @Test
    public void registrationWithoutASiteCloses() {
        // Started with no site or pending account extras, registration closes itself at once.
        assertTrue(Robolectric.buildActivity(WebRegisterActivity.class).setup().get().isFinishing());
    }

    @Test
    public void noNetworkClosesTheSiteCode() {
        // With no active network the code screen shows the network toast and closes before any
        // lookup.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CodeInputActivity screen = Robolectric.buildActivity(CodeInputActivity.class).setup().get();
        assertEquals(context.getString(R.string.title_check_network_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registrationStoresTheAccountAndAsksForANewPin() {
        SiteServer.Account person = Screens.register();
        ReadingDetails account = db.getAccounts().get(0);
        int id = account.getSequence();
        assertEquals(SiteServer.SITE_NAME, account.getLabel());
        assertEquals(site.serviceUrl(), account.getDisplayValue());
        // A newly registered account is stored with unit PinPending until a PIN is set; its token
        // is stored encrypted under the instantPHR key.
        assertEquals("PinPending", account.getUnit());
        assertEquals(person.token, KeyStoreHelper.getInstance().decrypt("instantPHR", db.getAccountSetting(id, "TOKEN").getSubtitle()));
        assertEquals(person.personName, db.getAccountSetting(id, "PNAME").getSubtitle());
        assertEquals(person.personHash, db.getAccountSetting(id, "PHRPERSONHASH").getSubtitle());
        assertEquals(id, AccountManager.getInstance().getAccountId());
        assertEquals(person.token, AccountManager.getInstance().getToken());
        assertEquals(PinMode.CHANGEPASSWORD, PinManager.getInstance().getMode());

        // the same person registering again is refused and the row made for it removed
        long pending = db.insertAccount(account);
        // The copied row stands for a second registration attempt; registration loads the
        // registration URL with this device's mobile id.
        WebRegisterActivity again = Robolectric.buildActivity(WebRegisterActivity.class,
                new Intent(context, WebRegisterActivity.class).putExtra("newId", pending)).setup().get();
        assertTrue(shadowOf((WebView) again.findViewById(R.id.webViewRegister)).getLastLoadedUrl()
                .startsWith(AppConfig.getAccountInfo().registrationUrl + "?mid=" + AppConfig.getMobileId()));
        // Returning the same person's token is refused with the account-exists message; the extra
        // row is deleted, reading back sequence -1, and one account remains.
        assertTrue(play(again, R.id.webViewRegister, Screens.tokenUrl(person)));
        assertEquals(context.getString(R.string.msg_text_account_exists),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(-1, db.getAccount((int) pending).getSequence());
        assertEquals(1, db.getAccounts().size());
    }

    @Test
    public void siteInformationPageLeadsToRegistration() {
        Screens.lookUp();
        SiteInfoActivity info = Robolectric.buildActivity(SiteInfoActivity.class).setup().get();
        WebView page = (WebView) ((FrameLayout) info.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        assertEquals(AppConfig.getAccountInfo().siteInfoUrl, shadowOf(page).getLastLoadedUrl());
        // Following the registration link from site information makes a Pending row for the site's
        // service URL and passes its id to registration as newId.
        assertTrue(play(page, AppConfig.getAccountInfo().registrationUrl));
        WebRegisterActivity register = follow(info, WebRegisterActivity.class);
        ReadingDetails pending = db.getAccount((int) register.getIntent().getLongExtra("newId", 0));
        assertEquals("Pending", pending.getUnit());
        assertEquals(site.serviceUrl(), pending.getDisplayValue());
    }

    @Test
    public void newPinMustBeEnteredTwiceAlikeThenTheFirstSyncOpensThePortal() {
        Screens.register();
        PinEntryActivity pin = Robolectric.buildActivity(PinEntryActivity.class).setup().get();
        enter(pin, "1234");
        // After the first four digits the screen asks for them again.
        assertEquals(context.getString(R.string.pin_code_text_confirm_text2), pin.titleView.getText().toString());
        enter(pin, "5678");
        // A mismatched second entry shows a toast, returns to the first prompt and clears the
        // boxes.
        assertEquals(context.getString(R.string.title_password_mismatch), ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.pin_code_text_confirm_text1), pin.titleView.getText().toString());
        assertEquals("", pin.pinBox0.getText().toString());
        enter(pin, "2468");
        enter(pin, "2468");
        int id = AccountManager.getInstance().getAccountId();
        // Two matching entries mark the account Registered, and the PIN then passes validation.
        assertEquals("Registered", db.getAccount(id).getUnit());
        PinManager.getInstance().setMode(PinMode.VALIDATIONMODE);
        assertTrue(PinManager.getInstance().checkPin("2468", id, context));

        GetStartedActivity started = follow(pin, GetStartedActivity.class);
        WebView page = (WebView) ((FrameLayout) started.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        // The welcome page loads with langid set to en-US; its success action opens the portal
        // after a first sync that brought two records, the menu and two notifications.
        assertEquals(AppConfig.getAccountInfo().congratulationsUrl + "?langid=en-US", shadowOf(page).getLastLoadedUrl());
        assertTrue(play(page, AppConfig.getAccountInfo().congratulationsUrl + "?action=success"));
        follow(started, MainActivity.class);
        AccountManager accounts = AccountManager.getInstance();
        assertEquals(2, accounts.getRecords().size());
        assertTrue(accounts.getMenuXml().contains("Lab results"));
        assertEquals(2, accounts.getNotificationCount());
    }

    @Test
    public void pinIsCheckedAgainstTheStoredOne() {
        Screens.register();
        PinEntryActivity create = Robolectric.buildActivity(PinEntryActivity.class).setup().get();
        enter(create, "1357");
        enter(create, "1357");
        PinManager.getInstance().setMode(PinMode.VALIDATIONMODE);
        ActivityController<PinEntryActivity> screen = Robolectric.buildActivity(PinEntryActivity.class).setup();
        PinEntryActivity pin = screen.get();
        // A wrong PIN only toasts and keeps the screen open.
        enter(pin, "1111");
        assertEquals(context.getString(R.string.title_wrong_pwd_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        enter(pin, "13");
        // Recreating the screen halfway through keeps the digits already typed, so entering 57
        // completes 1357 and opens the portal with first set.
        pin = screen.recreate().get();
        assertEquals("8", pin.pinBox1.getText().toString());
        enter(pin, "57");
        Intent main = Screens.next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("first", false));
    }

    private static void enter(PinEntryActivity pin, String digits) {
        TextView[] keys = {pin.button0, pin.button1, pin.button2, pin.button3, pin.button4, pin.button5, pin.button6,
                pin.button7, pin.button8, pin.button9};
        // Subtracting '0' maps a digit character to its key, so '7' presses button7; the whole PIN
        // is typed before a single idle.
        for (char digit : digits.toCharArray()) keys[digit - '0'].performClick();
        idle();
    }
}
