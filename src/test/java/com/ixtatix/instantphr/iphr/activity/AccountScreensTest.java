/*
 * Runs the account screens under Robolectric against the SiteServer that Screens.start prepares,
 * and checks which screen each action opens and what the AccountManager singleton and the
 * PhrDatabaseHelper store hold afterwards. Each test builds its own accounts with Screens.register
 * or Screens.signIn, opens an activity through open, acts on its list rows, buttons or dialogs,
 * and calls idle so posted work settles before asserting. Screens.follow takes the screen a given
 * activity started, as the expected class, so a chain of follow calls traces the route.
 * Screens.next yields the next started Intent, and null when nothing was started.
 */
package com.ixtatix.instantphr.iphr.activity;

import static com.ixtatix.instantphr.iphr.activity.Screens.follow;
import static com.ixtatix.instantphr.iphr.activity.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.NetworkState;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;
import com.ixtatix.instantphr.iphr.security.PinManager;
import com.ixtatix.instantphr.iphr.security.PinMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SiteServer;

/** Account choice, settings (remove, switch, change PIN), notifications, the site-exists warning, no network, the log. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Taken at construction, before setUp runs, and used only for system services and string
     * resources.
     */
    private final Context context = Screens.context();
    private AccountManager accounts;
    private PhrDatabaseHelper db;

    /**
     * The singletons are fetched after Screens.start, so each test reads them in the state that
     * start left.
     */
    @Before
    public void setUp() throws Exception {
        Screens.start();
        accounts = AccountManager.getInstance();
        db = PhrDatabaseHelper.getInstance(Screens.context());
    }

    /**
     * setClass overwrites any component on the passed intent, so callers pass a bare Intent that
     * carries only extras; setup drives the activity up to resumed before it is returned.
     */
    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(Screens.context(), screen)).setup().get();
    }

    /**
     * Idling after the press lets the button's listener finish any posted work or screen start
     * before the caller asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Clearing the current account leaves the chooser with nothing selected, so it lists every
     * stored account.
     */
    @Test
    public void choosingAnAccountSyncsItBeforeItsPin() {
        Screens.register();
        SiteServer.Account second = Screens.register();
        accounts.clear();
        SelectAccountActivity choice = open(SelectAccountActivity.class, new Intent());
        ListView list = choice.accountListView;
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the later-registered account, which the name check confirms; the click then
        // passes position and id 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(second.personName, ((TextView) row.findViewById(R.id.lblAcSiteName)).getText().toString());
        list.performItemClick(row, 1, 1);
        idle();
        // The token and two records are already in place when the PIN screen opens, so the sync
        // ran first; CHANGEPASSWORD mode follows because the chosen account never set a PIN.
        follow(choice, PinEntryActivity.class);
        assertEquals(second.token, accounts.getToken());
        assertEquals(2, accounts.getRecords().size());
        assertEquals(PinMode.CHANGEPASSWORD, PinManager.getInstance().getMode());
    }

    @Test
    public void accountChoiceComesBackAfterTheSystemEndsTheApp() {
        Screens.register();
        Bundle saved = new Bundle();
        Intent intent = new Intent(context, SelectAccountActivity.class);
        // The first instance is paused and saves its state into the bundle; a second instance is
        // restored from that bundle, as when the system recreates a screen after ending the app.
        Robolectric.buildActivity(SelectAccountActivity.class, intent).setup().pause().saveInstanceState(saved);
        SelectAccountActivity choice = Robolectric.buildActivity(SelectAccountActivity.class, intent).setup(saved).get();
        assertEquals(1, choice.accountListView.getAdapter().getCount());
    }

    @Test
    public void registeredAccountChosenAfterAFailedPendingOneAsksForItsPin() {
        Screens.register();
        ReadingDetails pending = new ReadingDetails();
        // This pending row points at loopback port 1, which the test treats as a site that cannot
        // be reached.
        pending.setDisplayValue("http://127.0.0.1:1/m/service.asmx");
        pending.setUnit("Pending");
        db.insertAccount(pending);
        accounts.clear();
        SelectAccountActivity choice = open(SelectAccountActivity.class, new Intent());
        ListView list = choice.accountListView;
        // The loop clicks row 1, the pending row, first and then row 0, the registered account;
        // the PIN screen must still follow after the earlier pick fails.
        for (int i = 1; i >= 0; i--) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            idle();
        }
        follow(choice, PinEntryActivity.class);
    }

    @Test
    public void settingsChangeThePinSwitchAndRemoveAccounts() {
        // Each id is read straight after its sign-in or registration, while that account is still
        // the current one.
        SiteServer.Account first = Screens.signIn();
        int firstId = accounts.getAccountId();
        SiteServer.Account second = Screens.register();
        int secondId = accounts.getAccountId();

        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        ListView list = settings.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ViewAccountSettingActivity current = follow(settings, ViewAccountSettingActivity.class);
        assertEquals(second.personName, ((TextView) current.findViewById(R.id.lblAccountName)).getText().toString());
        // The settings screen for the current account hides Switch, since that account is already
        // in use.
        assertEquals(View.GONE, current.findViewById(R.id.btnSwitch).getVisibility());
        current.findViewById(R.id.btnChange).performClick();
        // The change-PIN route starts PIN entry with exit set to true and puts PinManager into
        // CHANGEPASSWORD mode.
        assertTrue(follow(current, PinEntryActivity.class).getIntent().getBooleanExtra("exit", false));
        assertEquals(PinMode.CHANGEPASSWORD, PinManager.getInstance().getMode());

        ViewAccountSettingActivity other = open(ViewAccountSettingActivity.class, new Intent().putExtra("siteid", firstId));
        // Switching needs a confirmation; after the positive button and the PIN screen, the first
        // account's token is current again.
        other.findViewById(R.id.btnSwitch).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        follow(other, PinEntryActivity.class);
        assertEquals(first.token, accounts.getToken());

        other = open(ViewAccountSettingActivity.class, new Intent().putExtra("siteid", secondId));
        other.findViewById(R.id.btnRemove).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Removing an account that is not the last one only closes the screen, with no other
        // screen started; the deleted row then reads back with sequence -1.
        assertTrue(other.isFinishing());
        assertNull(Screens.next());
        assertEquals(-1, db.getAccount(secondId).getSequence());

        ViewAccountSettingActivity last = open(ViewAccountSettingActivity.class, new Intent().putExtra("siteid", firstId));
        // Removing the last remaining account restarts at MainActivity, empties the account table
        // and logs out.
        last.findViewById(R.id.btnRemove).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), Screens.next().getComponent().getClassName());
        assertEquals(0, db.getAccounts().size());
        assertFalse(accounts.isLoggedIn());
    }

    @Test
    public void notificationOpensItsRecordOnceTheAccountIsChosen() {
        SiteServer.Account person = Screens.signIn();
        int id = accounts.getAccountId();
        // Record 1 is a dependant record of the same person, so the notification targets a record
        // other than the default one.
        String dependant = person.records.get(1).guid;
        accounts.clear();
        // The count extra goes in as the string "3", not an int; the person hash lets
        // ResultActivity find the account id checked next.
        NotifyActivity tapped = open(NotifyActivity.class, new Intent().putExtra("rguid", dependant)
                .putExtra("dphash", person.personHash).putExtra("count", "3"));
        ResultActivity result = follow(tapped, ResultActivity.class);
        assertEquals(id, result.getIntent().getIntExtra("AccountId", 0));
        // With no current account the route passes through the chooser, marked fromNotification,
        // and after the PIN the notified record becomes the username.
        SelectAccountActivity choice = follow(result, SelectAccountActivity.class);
        assertTrue(choice.getIntent().getBooleanExtra("fromNotification", false));
        follow(choice, PinEntryActivity.class);
        assertEquals(dependant, accounts.getUsername());
    }

    @Test
    public void notificationForAnotherRecordAsksBeforeSwitching() {
        SiteServer.Account person = Screens.signIn();
        Screens.portal();
        String dependant = person.records.get(1).guid;
        // The account is current and the portal is open, so asking for a different record shows a
        // confirmation before anything switches.
        ResultActivity result = open(ResultActivity.class, new Intent().putExtra("AccountId", accounts.getAccountId())
                .putExtra("RecordId", dependant));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(dependant, accounts.getUsername());
        follow(result, MainActivity.class);
        assertEquals(dependant, accounts.getSelectedRecord().recordGuid);
    }

    @Test
    public void siteExistsWarningOffersItsThreeWays() {
        Screens.signIn();
        int id = accounts.getAccountId();
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        // Adding a site from settings starts a screen with select set to 1.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.mnuAddSite));
        assertEquals(1, Screens.next().getIntExtra("select", 0));
        accounts.clear();

        SiteExistWarnActivity warning = open(SiteExistWarnActivity.class, new Intent());
        // Each of the three warning buttons starts its own screen: view sets isExisting, continue
        // opens registration and cancel sets first.
        warning.viewButton.performClick();
        assertTrue(Screens.next().getBooleanExtra("isExisting", false));
        warning.continueButton.performClick();
        assertEquals(WebRegisterActivity.class.getName(), Screens.next().getComponent().getClassName());
        warning.cancelButton.performClick();
        assertTrue(Screens.next().getBooleanExtra("first", false));
        // Cancel restores the current account id even though accounts was cleared at the start of
        // this block.
        assertEquals(id, accounts.getAccountId());
    }

    @Test
    public void noNetworkScreenRetriesAndQuits() {
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored for the second half of the test.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        NoNetworkActivity screen = open(NoNetworkActivity.class, new Intent());
        assertEquals(NetworkState.NONETWORK, AppConfig.getConnectionState());
        // While offline, retry only shows the no-network toast and keeps the screen open; quit
        // leads to profile setup.
        screen.retryButton.performClick();
        assertEquals(context.getString(R.string.title_nonetwork), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.quitButton.performClick();
        follow(screen, SetupProfileActivity.class);

        shadowOf(network).setActiveNetworkInfo(online);
        screen = open(NoNetworkActivity.class, new Intent());
        // Once the network is back, retry starts a screen with FORCED set to 1 and records
        // NETWORK_RECOVERED.
        screen.retryButton.performClick();
        assertEquals(1, Screens.next().getIntExtra("FORCED", 0));
        assertEquals(NetworkState.NETWORK_RECOVERED, AppConfig.getConnectionState());
    }

    @Test
    public void logCanBeClearedAndSearched() {
        ViewLogCatActivity log = open(ViewLogCatActivity.class, new Intent());
        TextView text = log.findViewById(R.id.txtLogView);
        // The markup-like text checks that search keeps tags and entities as literal characters:
        // after the search the string is unchanged.
        text.setText("alpha <b>beta</b> &amp;\ngamma");
        log.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSearchtext));
        // The search dialog is a support-library AlertDialog, so it is fetched through
        // ShadowDialog rather than ShadowAlertDialog.
        android.support.v7.app.AlertDialog search = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText term = findEditText(search.getWindow().getDecorView());
        term.setText("beta");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Spanned shown = (Spanned) text.getText();
        assertEquals("alpha <b>beta</b> &amp;\ngamma", shown.toString());
        // Exactly one colour span is expected, covering just the word beta inside the literal
        // tags.
        ForegroundColorSpan[] red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals("beta", shown.subSequence(shown.getSpanStart(red[0]), shown.getSpanEnd(red[0])).toString());

        // After the log is emptied, a search has nothing to match and shows a toast instead of a
        // dialog.
        log.onOptionsItemSelected(new RoboMenuItem(R.id.menu_empty));
        assertEquals("", text.getText().toString());
        log.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSearchtext));
        assertEquals("Nothing to search!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first walk that returns the first EditText in child order, or null when the tree holds
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
