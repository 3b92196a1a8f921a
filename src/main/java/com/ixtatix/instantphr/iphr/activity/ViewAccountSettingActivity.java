/*
 * Shows one stored account's name, URL and PNAME setting, and lets the user remove it, switch to
 * it, or change its PIN. Remove and switch run in a RecordTaskFragment registered under a fixed
 * tag, so after recreation the same fragment is found again. The account comes from the "siteid"
 * extra, and the id that was current on entry is kept in currentSiteId for comparison and
 * rollback. Each confirmation dialog sets the fragment's mode and then starts its task. The
 * fragment reports back through TaskCallbacks, and onResult reads the mode to choose the next
 * screen.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.security.PinManager;
import com.ixtatix.instantphr.iphr.security.PinMode;
import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;
import com.ixtatix.instantphr.iphr.fragment.RecordTaskFragment;

public class ViewAccountSettingActivity extends AppCompatActivity implements RecordTaskFragment.TaskCallbacks {

    /**
     * Taken from the "siteid" extra. Bundle.getInt gives 0 when the key is missing.
     */
    private int siteId;
    /**
     * Captured before any switch changes the current account, so a failed task can reload the
     * account that was active when the screen opened.
     */
    private int currentSiteId;
    private TextView siteNameText;
    private TextView siteUrlText;
    private TextView accountNameText;

    private ReadingDetails account;
    private Button removeButton;
    private Button switchButton;
    private Button changePasswordButton;
    private ProgressDialog progressDialog;
    /**
     * findFragmentByTag uses this fixed tag to find the fragment the FragmentManager re-adds after
     * recreation.
     */
    private static String headlessFragmentTag = "VIEW_AC_SETTING_HEADLESS_FRAGMENT";
    private RecordTaskFragment headlessFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_account_setting);

        siteNameText = (TextView) findViewById(R.id.lblSiteNameSetting);
        siteUrlText = (TextView) findViewById(R.id.lblSiteUrlSetting);
        accountNameText = (TextView) findViewById(R.id.lblAccountName);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            siteId = extras.getInt("siteid");
        else
        {
            Toast.makeText(this, getApplicationContext().getString(R.string.text_dialog_no_account_found), Toast.LENGTH_LONG).show();
            finish();
        }
        currentSiteId =  AccountManager.getInstance().getAccountId();

        PhrDatabaseHelper database = PhrDatabaseHelper.getInstance(this);
        account = database.getAccount(siteId);
        setTitle("HealthRecordPortal");
        // Label is shown as the site name, and type as the URL, which is where SiteInfoActivity
        // stores the site URL.
        siteNameText.setText(account.getLabel());
        siteUrlText.setText(account.getType());
        ListItem item = database.getAccountSetting(siteId, "PNAME");
        accountNameText.setText(item.getSubtitle());

        removeButton = (Button) findViewById(R.id.btnRemove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewAccountSettingActivity.this);
                builder.setMessage(getApplicationContext().getResources().getString(R.string.title_confirm_remove_dialog_text)).setPositiveButton(getApplicationContext().getResources().getString(R.string.dialog_yes_left), removeClickListener)
                        .setCancelable(true).setNegativeButton(getApplicationContext().getResources().getString(R.string.dialog_no_right), removeClickListener).show();
            }
        });

        switchButton = (Button) findViewById(R.id.btnSwitch);
        // There is nothing to switch to when this account is already current, so the button is
        // disabled and removed from the layout.
        if (account.getSequence() == AccountManager.getInstance().getAccountId()){
            switchButton.setEnabled(false);
            switchButton.setVisibility(View.GONE);
        }

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewAccountSettingActivity.this);
                builder.setMessage(getApplicationContext().getResources().getString(R.string.title_confirm_switch_dialog_text)).setPositiveButton(getApplicationContext().getResources().getString(R.string.dialog_yes_left), switchClickListener)
                        .setCancelable(true).setNegativeButton(getApplicationContext().getResources().getString(R.string.dialog_no_right), switchClickListener).show();
            }
        });

        changePasswordButton = (Button) findViewById(R.id.btnChange);
        // Made visible only for the current account with PIN enabled. Otherwise it keeps the
        // visibility the layout gives it.
        if (account.getSequence() == AccountManager.getInstance().getAccountId() && AppConfig.getAccountInfo().isPinEnabled){
            changePasswordButton.setVisibility(View.VISIBLE);
        }
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pinIntent;
                // The mode is put on the shared PinManager before PinEntryActivity starts, and the
                // "exit" extra is sent as true.
                PinManager.getInstance().setMode(PinMode.CHANGEPASSWORD);
                pinIntent = new Intent(ViewAccountSettingActivity.this, PinEntryActivity.class);
                pinIntent.putExtra("exit", true);
                ViewAccountSettingActivity.this.startActivity(pinIntent);
            }
        });

        // check to see if we are need to create our headless fragment
        FragmentManager fm = getSupportFragmentManager();
        // An existing fragment is reused so a running task is not started twice. If it is still
        // running after recreation, the progress dialog is shown again, because the old one went
        // away with the old activity.
        headlessFragment = (RecordTaskFragment) fm.findFragmentByTag(headlessFragmentTag);
        if (headlessFragment == null) {
            headlessFragment = new RecordTaskFragment(account, siteId);
            fm.beginTransaction().add(headlessFragment, headlessFragmentTag).commit();
        }
        if (headlessFragment.isRunning()) {
            showProgress();
        }
    }

    DialogInterface.OnClickListener removeClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // The mode must be set before startTask, because showProgress and onResult
                    // both read it.
                    headlessFragment.setMode(RecordTaskFragment.Mode.Remove);
                    headlessFragment.startTask();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };


    DialogInterface.OnClickListener switchClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // The account is loaded before the task starts, so getCurrentAccount returns
                    // the target. An exact "Pending" unit selects SelectPending, and any other
                    // unit selects Select.
                    AccountManager.getInstance().load(account.getSequence(), ViewAccountSettingActivity.this, false);
                    Toast.makeText(ViewAccountSettingActivity.this, getApplicationContext().getResources().getString(R.string.title_switching_text) + account.getLabel(), Toast.LENGTH_SHORT).show();
                    if (AccountManager.getInstance().getCurrentAccount().getUnit().compareTo("Pending") == 0){
                        headlessFragment.setMode(RecordTaskFragment.Mode.SelectPending);
                        headlessFragment.startTask();
                    }else {
                        headlessFragment.setMode(RecordTaskFragment.Mode.Select);
                        headlessFragment.startTask();
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    protected void showProgress(){
        progressDialog = new ProgressDialog(this);
        // The message follows the mode. Select shows switching, Remove shows removing, and any
        // other mode, such as SelectPending, shows verifying.
        if ( headlessFragment.getMode().compareTo( RecordTaskFragment.Mode.Select) == 0) {
            progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.title_switching_account));
        }else if(headlessFragment.getMode().compareTo( RecordTaskFragment.Mode.Remove) == 0){
            progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.title_removing_account));
        }
        else{
            progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.title_verifying_account));
        }
        progressDialog.setTitle(getApplicationContext().getResources().getString(com.belnovel.mobile.R.string.app_name));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

    }

    @Override
    protected void onDestroy() {
        // a task still running shows its dialog again in the activity created after this one
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onStarted() {
        showProgress();
    }

    @Override
    public void onProgress(int percent) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onResult(Boolean result) {
        progressDialog.dismiss();
        progressDialog.hide();
        // On failure, the account current on entry is reloaded, undoing the load done in the
        // switch listener. A toast is shown and the user stays on this screen.
        if (!result){
            AccountManager.getInstance().load(currentSiteId, this, false);
            Toast toast = Toast.makeText(ViewAccountSettingActivity.this, getApplicationContext().getResources().getString(R.string.title_unable_to_connect), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            return;
        }

        // SelectPending writes AccountManager's saved state before opening registration.
        // SiteExistWarnActivity's cancel button later reads it back through getSavedIndex,
        // getSavedAccount and getSavedMenuXml.
        if (headlessFragment.getMode().compareTo( RecordTaskFragment.Mode.SelectPending) == 0) {
            AccountManager.getInstance().saveState();
            this.finish();
            Intent intent = new Intent(this, WebRegisterActivity.class);
            startActivity(intent);
        }else if(headlessFragment.getMode().compareTo( RecordTaskFragment.Mode.Remove) == 0){
            // When accounts remain and the removed one was current, the session is cleared, the
            // session timer is stopped and cleared, and the notification whose id equals
            // siteId is cancelled. Account selection is then forced with "FORCED" set to 1.
            // Removing any other account just closes this screen.
            if (PhrDatabaseHelper.getInstance(this).getAccounts().size() > 0) { // still have accounts
                finish();
                if (siteId == AccountManager.getInstance().getAccountId()) {
                    AccountManager.getInstance().clear();
                    ((PHRApplication) getApplication()).getSessionTimer().stop();
                    ((PHRApplication) getApplication()).getSessionTimer().clear();
                    NotificationManager notifyManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                    notifyManager.cancel(siteId);
                    Intent mainIntent = new Intent(this, SelectAccountActivity.class);
                    mainIntent.putExtra("FORCED", 1);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                }
            }else {
                // With no accounts left, the manager is cleared and MainActivity is brought to the
                // top.
                AccountManager.getInstance().clear();
                finish();
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }
        }
        else{
            finish();
            // If the chosen account was already current on entry, the session is cleared and
            // account selection is forced.
            if (siteId == currentSiteId){
                AccountManager. getInstance().clear();
                Intent mainIntent = new Intent(this, SelectAccountActivity.class);
                mainIntent.putExtra("FORCED", 1);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }else {
                // This reads the account info after the switch listener's load. With PIN enabled,
                // a "PinPending" unit opens PIN entry in CHANGEPASSWORD mode and any other unit
                // opens it in VALIDATIONMODE. Without PIN, MainActivity opens directly.
                if (AppConfig.getAccountInfo().isPinEnabled) {
                    if (AccountManager.getInstance().getCurrentAccount().getUnit().compareTo("PinPending") == 0) {
                        PinManager.getInstance().setMode(PinMode.CHANGEPASSWORD);
                    } else {
                        PinManager.getInstance().setMode(PinMode.VALIDATIONMODE);
                    }
                    Intent pinIntent = new Intent(this, PinEntryActivity.class);
                    startActivity(pinIntent);
                } else {
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                }
            }
        }
    }
}
