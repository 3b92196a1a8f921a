/*
 * Handles a tap on a notification: it dismisses that notification, attaches a headless
 * NotificationFragment, and then decides where the user lands. If the user is logged in to the
 * notification's account and the session timer is active, it opens MainActivity. When the
 * notification's record differs from the selected one, it first asks whether to switch. In every
 * other case it clears the account state, reloads the notification's account and opens
 * SelectAccountActivity with the account and record ids. The remaining members set up the action
 * bar menu and satisfy the fragment's callback interface.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.security.SessionTimer;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.fragment.NotificationFragment;

public class ResultActivity extends AppCompatActivity implements NotificationFragment.NotificationCallbacks {
    /**
     * Looking the fragment up by this tag lets a recreated activity reuse the existing headless
     * fragment instead of adding a second one.
     */
    private static String FRAGMENT_TAG = "SELECT_AC_HEADLESS_FRAGMENT";
    public TextView titleView;
    private NotificationFragment headlessFragment;
    private int accountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        // enable home icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Use a custom view
        ActionBar actionbar = getSupportActionBar();
        actionbar.setCustomView(R.layout.mainappbarrecordswitcher);
        actionbar.setDisplayShowCustomEnabled(true);

        titleView = (TextView)findViewById(R.id.txtActionBarTitle);
        titleView.setText(com.belnovel.mobile.R.string.app_name);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; if "AccountId" is missing, getInt returns 0, so
        // no logged-in account with a nonzero id will match.
        accountId = extras.getInt("AccountId");
        extras.getString("Account");

        // dismiss the notification that was tapped
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification id is the account id, so this removes only the notification for this
        // account.
        notificationManager.cancel(accountId);

        FragmentManager fm = getSupportFragmentManager();
        headlessFragment = (NotificationFragment) fm.findFragmentByTag(FRAGMENT_TAG);

        // create the headless fragment
        if(headlessFragment==null) {
            // The fragment is given this activity as its callbacks, which is why the empty
            // NotificationCallbacks methods below exist.
            headlessFragment = new NotificationFragment(this);
            fm.beginTransaction().add(headlessFragment, FRAGMENT_TAG).commit();
        }

        SessionTimer theTimer = ((PHRApplication) getApplication()).getSessionTimer();

        if(AccountManager.getInstance().isLoggedIn()) {
            // A session for a different account is not reused; the user goes through account
            // selection for the notification's account.
            if(AccountManager.getInstance().getAccountId() != accountId ) {
                // go back, wrong account
                openSelectAccount();
            } else {

                // A null or inactive session timer is treated as an expired session and also falls
                // through to account selection.
                if(theTimer != null && theTimer.active == true) {

                    String recordId = getIntent().getStringExtra("RecordId");
                    // Record GUIDs are compared ignoring case; a mismatch needs the user's consent
                    // before the selected record changes.
                    if(!AccountManager.getInstance().getSelectedRecord().recordGuid.equalsIgnoreCase(recordId)) {
                        new AlertDialog.Builder(this)
                                .setTitle(getApplicationContext().getString(R.string.title_dialog_confirm_record_switch))
                                .setMessage(getApplicationContext().getString(R.string.record_switch_dialog_confirm_text))
                                .setPositiveButton(getApplicationContext().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {

                                    // Sets the username to the record id and selects that record,
                                    // so MainActivity opens on the notification's record.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // button POSITIVE
                                        // switch to the record from the notification
                                        AccountManager.getInstance().setUsername(recordId);
                                        AccountManager.getInstance().selectRecord(recordId);
                                        returnToMain();
                                    }
                                })
                                .setNeutralButton(getApplicationContext().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                                    // Leaves the current selection untouched and only returns to
                                    // the main screen.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // button NEUTRAL
                                        // keep the current record
                                        returnToMain();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    } else {
                        // The record already matches, so the username is set without asking.
                        AccountManager.getInstance().setUsername(recordId);
                        returnToMain();
                    }
                } else {
                    openSelectAccount();
                }
            }
        } else {
            openSelectAccount();
        }

    }

    /**
     * Finishes this activity and brings MainActivity forward; FLAG_ACTIVITY_CLEAR_TOP removes any
     * activities stacked above an existing MainActivity in the task.
     */
    public void returnToMain() {

        Intent launchSelectAccount = new Intent(this, MainActivity.class);
        launchSelectAccount.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(launchSelectAccount);
    }

    /**
     * Re-reads the ids from the intent extras, clears the current account state and loads the
     * notification's account before SelectAccountActivity starts, so that screen sees the reloaded
     * account together with the "fromNotification" flag.
     */
    protected void openSelectAccount() {

        finish();

        Bundle extras = getIntent().getExtras();
        accountId = extras.getInt("AccountId");
        String selectedRecordId = extras.getString("RecordId");

        Intent launchSelectAccount = new Intent(this,SelectAccountActivity.class);
        launchSelectAccount.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchSelectAccount.putExtra("fromNotification", true);
        launchSelectAccount.putExtra("AccountId",accountId);
        launchSelectAccount.putExtra("RecordId",selectedRecordId);

        // reset the session and load the account from the notification
        AccountManager.getInstance().clear();
        // The clear must run before load, or state from the previous account could remain mixed
        // with the newly loaded one.
        AccountManager.getInstance().load(accountId,getApplicationContext(),false);
        startActivity(launchSelectAccount);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.result, menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Both menus are inflated into the same menu, so it must contain the R.id.space item used
        // below.
        inflater.inflate(R.menu.recordswitcher, menu);

        // set icon at that location in pixels or it will not be in the spot we want it...
        int leftMargin = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_back_purple).getWidth();
        // 16 + 32 dp is converted once; at density 2.0 this gives 96 px.
        int rightMargin = dpToPx(16 + 32); //just under the switch icon
        // For example, a 48 px wide arrow bitmap at density 2.0 gives a spacer of 48 + 96 = 144
        // px.
        int totalWidth = leftMargin + rightMargin;

        // set the layout params to the new values
        View viewSpace = new View(getApplicationContext());
        viewSpace.setLayoutParams(new ViewGroup.LayoutParams(totalWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // The blank view occupies the action slot of the space item, pushing the following icons
        // to the intended position.
        menu.findItem(R.id.space).setActionView(viewSpace);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any action; other items go to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog callback that reopens the account selection
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive and negative buttons are handled; any other button id leaves the
            // activity as it is.
            switch (which) {
                // User clicked OK or Cancel button
                case DialogInterface.BUTTON_POSITIVE:
                    openSelectAccount();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // The negative choice discards the session entirely and opens account
                    // selection with "FORCED" set to 1 instead of reloading the notification's
                    // account.
                    AccountManager.getInstance().clear();
                    Intent intent = new Intent(ResultActivity.this, SelectAccountActivity.class);
                    intent.putExtra("FORCED", 1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Converts DP units into pixels
     *
     * @param dp - amount in dp
     * @return the value in pixels
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel, for example 48 dp at density
        // 1.33125 gives 63.9 + 0.5 = 64.4, which truncates to 64.
        int px = (int) (dp * (displayMetrics.density) + 0.5F);
        return px;
    }

    /**
     * The fragment's task callbacks need no reaction in this activity, so the four callback
     * methods are left empty.
     */
    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskCancelled() {
    }

    @Override
    public void onTaskProgress(int percent) {

    }

    @Override
    public void onTaskResult(Boolean movedDb) {
    }
}
