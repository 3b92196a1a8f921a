/*
 * Lists the accounts stored on the device and logs on to the one the user taps. The sync runs in a
 * headless SyncFragment2, which is looked up by tag so it survives recreation, and it reports back
 * through the TaskCallbacks methods. Each logon loads the account into the AccountManager
 * singleton and tells the fragment whether to force a remote check, based on the account's status
 * text. It then starts the sync, and onResult sends the user to WebRegisterActivity,
 * PinEntryActivity or MainActivity. onCreate also handles launches from a notification, a forced
 * start with a single account and an "existing" layout mode. cleanUp dismisses the progress dialog
 * and cancels any running sync whenever the activity pauses, stops or is destroyed.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.adapter2.AccountSpinnerAdapter;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.security.PinManager;
import com.ixtatix.instantphr.iphr.security.PinMode;
import com.ixtatix.instantphr.iphr.fragment.SyncFragment2;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

import java.util.List;

public class SelectAccountActivity extends AppCompatActivity implements SyncFragment2.TaskCallbacks  {

    /**
     * Class.toString() adds a "class " prefix to the full class name, so log lines are tagged with
     * that text.
     */
    public static final String TAG = SelectAccountActivity.class.toString();
    public ListView accountListView;
    public Button cancelButton;
    public Button continueButton;
    public Button setupNowButton;
    public TextView titleText;
    public LinearLayout existingModeLayout;
    public LinearLayout setupModeLayout;

    private AccountSpinnerAdapter accountAdapter;
    /**
     * Rows shown by the list adapter. The context menu and onResult index into this list by
     * position, so it is reassigned every time the adapter is rebuilt.
     */
    private List<ReadingDetails> accounts;
    /**
     * Read from the launching intent: fromNotification and recordId drive the notification logon
     * path, and isExisting picks the layout and hides the options menu.
     */
    private boolean fromNotification;
    private String recordId;
    private boolean isExisting;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is saved so that a recreated activity shows the same text again, for example
        // "Logging on.." while a sync is still running.
        outState.putString("title", getTitle().toString());
    }
    private ProgressDialog progressDialog;
    /**
     * Index of the last tapped row, which onResult uses to find the account after a forced-remote
     * sync. The automatic single-account logon never sets it, so it stays 0, which matches
     * accounts.get(0) in that path.
     */
    private int selectedPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_account);

        // Replaces the action bar title with a custom layout; the custom view is only drawn
        // because display-show-custom is enabled on the next line.
        getSupportActionBar().setCustomView(R.layout.mainappbartitleonlyactivity);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        accountListView = (ListView) findViewById(R.id.accountListView);
        cancelButton = (Button) findViewById(R.id.btnSelectCancel);
        continueButton = (Button) findViewById(R.id.btnSelectContinue);
        setupNowButton = (Button) findViewById(R.id.btnSetupNow);
        titleText = (TextView) findViewById(R.id.txtSignupTitle);

        existingModeLayout = (LinearLayout) findViewById(R.id.layout_mode_existing);
        setupModeLayout = (LinearLayout) findViewById(R.id.layout_mode_setup);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If AccountManager holds saved state (SettingsActivity saves it before adding a
                // site), Cancel restores the earlier account, its config and menu XML, and then
                // clears the saved copy so it is not restored twice. It then returns to
                // MainActivity with the "first" extra set.
                if(AccountManager.getInstance().hasSavedState()) {
                    finish();
                    AccountManager.getInstance().load(AccountManager.getInstance().getSavedIndex(),SelectAccountActivity.this,false);
                    AppConfig.setAccountInfo(AccountManager.getInstance().getSavedAccount());
                    AccountManager.getInstance().setMenuXml(AccountManager.getInstance().getSavedMenuXml());
                    AccountManager.getInstance().clearSavedState();
                    Intent intent = new Intent(SelectAccountActivity.this, MainActivity.class);
                    intent.putExtra("first",true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else {

                    // With no saved state, Cancel relaunches this activity in a new task, and the
                    // CLEAR_TASK flag drops everything beneath it.
                    Intent intent =  new Intent(getApplicationContext(), SelectAccountActivity.class);
                    finish();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }

            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Continue stores a new account row built from the current instance and account
                // config. Label is the instance name, displayValue is the service URL, type is
                // siteUrl and notes is siteInfoUrl. The status text "Pending" is what later sends
                // a tap on this row down the forced-remote path. The row id returned by the insert
                // is handed to WebRegisterActivity as "newId".
                com.ixtatix.instantphr.soap.AppConfig cfg = AppConfig.getAccountInfo();
                PhrDatabaseHelper phrDatabaseHelper = PhrDatabaseHelper.getInstance(getBaseContext());
                ReadingDetails readingDetails = new ReadingDetails();
                readingDetails.setLabel(AppConfig.getInstanceInfo().getName());
                readingDetails.setDisplayValue(AppConfig.getInstanceInfo().getServiceUrl());
                readingDetails.setType(cfg.siteUrl);
                readingDetails.setNotes(cfg.siteInfoUrl);
                readingDetails.setUnit("Pending");
                long newid  = phrDatabaseHelper.insertAccount(readingDetails);
                finish();
                Intent intent = new Intent(SelectAccountActivity.this, WebRegisterActivity.class);
                intent.putExtra("newId", newid);
                startActivity(intent);
            }
        });

        // A null transformation method shows the button text as written instead of the theme's
        // all-caps form.
        setupNowButton.setTransformationMethod(null);
        setupNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CodeInputActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        PhrDatabaseHelper phrDatabaseHelper = PhrDatabaseHelper.getInstance(this);
        accounts = phrDatabaseHelper.getAccountsWithProjectName();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        FragmentManager fm = getSupportFragmentManager();
        // Reuses the headless fragment left from an earlier instance of the activity, so a sync
        // started before a configuration change is not started twice. A new one is added only when
        // none is found under the tag.
        taskFragment = (SyncFragment2) fm.findFragmentByTag(headlessFragmentTag);

        if (taskFragment == null) {
            taskFragment = new SyncFragment2(this);
            fm.beginTransaction().add(taskFragment, headlessFragmentTag).commit();
        }

        if (savedInstanceState != null){
            setTitle(savedInstanceState.getString("title"));
        }

        accountAdapter = new AccountSpinnerAdapter(this, accounts);
        accountListView.setAdapter(accountAdapter);

        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if(AppConfig.isNetworkConnected(SelectAccountActivity.this)){

                    ReadingDetails details = (ReadingDetails) adapterView.getItemAtPosition(i);
                    Log.d(TAG, "Account"+ details.getLabel() + "  Status  : "+ details.getUnit());
                    selectedPosition = i;
                    // Status "Registered" or "PinPending" syncs without a forced remote check; any
                    // other status, such as the "Pending" set by Continue, forces it. The
                    // getForceRemote flag then decides which branch onResult takes. Both branches
                    // load the same account first.
                    if (details.getUnit().compareTo("Registered") == 0 || details.getUnit().compareTo("PinPending") == 0) {
                        AccountManager.getInstance().load(details.getSequence(),SelectAccountActivity.this, false);
                        taskFragment.setForceRemote(false);
                        taskFragment.startSync();
                    }else {
                        AccountManager.getInstance().load(details.getSequence(), SelectAccountActivity.this, false);
                        taskFragment.setForceRemote(true);
                        taskFragment.startSync();
                    }
                }
                else
                {
                    // A tap while offline only shows this toast; no account is loaded.
                    Toast.makeText(SelectAccountActivity.this,getApplicationContext().getResources().getString(R.string.title_check_network_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // When offline, onCreate stops here. The list and tap handler are already set up, but the
        // context menu, the notification logon and the layout mode are skipped.
        if(!AppConfig.isNetworkConnected(SelectAccountActivity.this)){
            Toast.makeText(this,getApplicationContext().getResources().getString(R.string.title_check_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }


        isExisting = getIntent().getBooleanExtra("isExisting", false);

        registerForContextMenu(accountListView);

        // A sync still running in the retained fragment only needs its dialog shown again; nothing
        // new is started.
        if (taskFragment.isRunning()) showProgressDialog();
        else {

            fromNotification = getIntent().getBooleanExtra("fromNotification", false);

            if (fromNotification){
                // The "AccountId" extra (default 0) selects the stored account, and "RecordId"
                // becomes the AccountManager username. The list is hidden while logging on and is
                // shown again by onResult or showNetworkError. The early return leaves the mode
                // layouts unset.
                int id = getIntent().getIntExtra("AccountId", 0);
                recordId = getIntent().getStringExtra("RecordId");
                ReadingDetails details = phrDatabaseHelper.getAccount(id);
                AccountManager.getInstance().setUsername(recordId);
                setTitle("Logging on..");
                accountListView.setVisibility(View.INVISIBLE);
                AccountManager.getInstance().load(details.getSequence(), this, false);
                taskFragment.setForceRemote(false);
                taskFragment.startSync();
                return;
            }else {
                // Only a single stored account gets the special handling. In existing mode it
                // shows that layout and stops; otherwise it shows the signup layout, clears any
                // loaded account and returns unless the "FORCED" extra is non-zero.
                if (accounts.size() == 1) {

                    if (isExisting) {
                        titleText.setText(getResources().getString(R.string.title_already_exists_sub));
                        existingModeLayout.setVisibility(View.VISIBLE);
                        setupModeLayout.setVisibility(View.GONE);
                        return;

                    } else {
                        titleText.setText(getResources().getString(R.string.title_signup_text));
                        existingModeLayout.setVisibility(View.GONE);
                        setupModeLayout.setVisibility(View.VISIBLE);
                        AccountManager.getInstance().clear();

                        int forced = getIntent().getIntExtra("FORCED",0);
                        if(forced == 0) return;

                        // on a forced start, log on to the only account once
                        if(!AppConfig.isAutoLoginDone()) {
                            ReadingDetails readingDetails = accounts.get(0);
                            setTitle("Logging on..");
                            accountListView.setVisibility(View.INVISIBLE);
                            AppConfig.setAutoLoginDone(true);
                            if (readingDetails.getUnit().compareTo("Registered") == 0 || readingDetails.getUnit().compareTo("PinPending") == 0) {
                                AccountManager.getInstance().load(readingDetails.getSequence(), this, false);
                                taskFragment.setForceRemote(false);
                                taskFragment.startSync();
                            }
                            else{
                                AccountManager.getInstance().load(readingDetails.getSequence(), this, false);
                                taskFragment.setForceRemote(true);
                                taskFragment.startSync();

                            }
                        }
                    }

                }

            }
            // Reached when there are zero or several accounts, or after the single-account forced
            // logon above. Either way it shows the layout that matches isExisting.
            if (isExisting) {
                existingModeLayout.setVisibility(View.VISIBLE);
                setupModeLayout.setVisibility(View.GONE);

                titleText.setText(getResources().getString(R.string.title_already_exists_sub));
            } else {
                titleText.setText(getResources().getString(R.string.title_signup_text));
                existingModeLayout.setVisibility(View.GONE);
                setupModeLayout.setVisibility(View.VISIBLE);
            }

        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen once no accounts are left, for example after another screen deleted
        // the last one.
        List<ReadingDetails> readingDetails = PhrDatabaseHelper.getInstance(this).getAccountsWithProjectName();
        if(readingDetails.size() == 0 )
            finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The exit flag set elsewhere closes this screen. The code below still runs, so the list
        // is rebuilt before the activity goes away.
        if(AppConfig.isExitRequested()) {
            finish();
        }


        PhrDatabaseHelper phrDatabaseHelper = PhrDatabaseHelper.getInstance(this);
        List<ReadingDetails> readingDetails =  phrDatabaseHelper.getAccountsWithProjectName();

        for(int i = 0; i < readingDetails.size(); i++) {

            // Fills each row's source from the subtitle of that account's "PNAME" setting before
            // the adapter is rebuilt.
            readingDetails.get(i).setSource(phrDatabaseHelper.getAccountSetting(readingDetails.get(i).getSequence(), "PNAME").getSubtitle());
        }

        accounts = readingDetails;
        accountAdapter = new AccountSpinnerAdapter(this, readingDetails);
        accountListView.setAdapter(accountAdapter);
        accountAdapter.notifyDataSetChanged();

        // No account stays loaded while the user is choosing again. An empty list also sets the
        // exit flag so other screens close on their own restart or resume.
        AccountManager.getInstance().clear();
         if (readingDetails.size() == 0)  {
             AppConfig.setExitRequested(true);
             this.finish();
         }
         else accountListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {

        // When the single account is still pending or nobody is logged in, back closes this screen
        // and sets the exit flag for the others. In existing mode the default back handling is
        // skipped, so back does nothing further there.
        if(AccountManager.getInstance().isSinglePending(this) || !AccountManager.getInstance().isLoggedIn()) {
            finish();
            AppConfig.setExitRequested(true);
        }

        if(existingModeLayout.getVisibility() == View.GONE) super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The add-site menu is shown only outside existing mode.
        if(!isExisting){
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.select_account,menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.mnuAddSite) {
            Intent intent = new Intent(this, CodeInputActivity.class);
            // The "select" extra of 1 is passed to CodeInputActivity when a site is added from
            // here.
            intent.putExtra("select", 1);
            startActivity(intent);
            return true;
        }else  if (id == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.accountListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The header uses the pressed row's label; the only item is the delete entry, so
            // onContextItemSelected does not check which item was chosen.
            menu.setHeaderTitle(accounts.get(info.position).getLabel());
            menu.add(getResources().getString(R.string.select_delete_text));
        }

    }


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getApplicationContext().getString(R.string.title_dialog_confirm_delete))
                .setMessage(getApplicationContext().getString(R.string.text_dialog_confirm_delete_text))
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        PhrDatabaseHelper phrDatabaseHelper = PhrDatabaseHelper.getInstance(SelectAccountActivity.this);
                        // The account's sequence keys both the deleted account row and its
                        // settings, and it is also the id of the notification cancelled below.
                        int id = accounts.get(info.position).getSequence();
                        phrDatabaseHelper.deleteAccount(id);
                        phrDatabaseHelper.deleteAccountSettingsForSite(id);
                        // The list is reloaded before counting so that the rebuilt adapter and
                        // later context-menu positions match the database.
                        accounts = phrDatabaseHelper.getAccountsWithProjectName();
                        int count = accounts.size();
                        // The loaded account, the username and the session timer are all reset, so
                        // no session continues for an account that may have just been removed.
                        AccountManager.getInstance().clear();
                        AccountManager.getInstance().setUsername("");
                        ((PHRApplication) getApplication()).getSessionTimer().stop();
                        ((PHRApplication) getApplication()).getSessionTimer().clear();

                        NotificationManager notificationManager = (NotificationManager)getApplication().getSystemService(NOTIFICATION_SERVICE);
                        notificationManager.cancel(id);
                        // Deleting the last account leaves nothing to select, so the user is sent
                        // to SetupProfileActivity to set one up.
                        if(count == 0){

                            finish();
                            Intent rintent = new Intent(SelectAccountActivity.this, SetupProfileActivity.class);
                            rintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(rintent);
                        }
                        else {
                            accountAdapter = new AccountSpinnerAdapter(SelectAccountActivity.this, accounts);
                            accountListView.setAdapter(accountAdapter);
                            accountAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNeutralButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.create().show();

        return true;
    }


    @Override
    public void onStop() {
        // cleanUp runs on pause, stop and destroy. onPause comes first, so the later calls
        // normally find no dialog and no running sync.
        cleanUp();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        cleanUp();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        cleanUp();
        super.onPause();
    }

    private SyncFragment2 taskFragment;
    /**
     * Tag used to find the retained sync fragment in onCreate.
     */
    private static String headlessFragmentTag = "SELECT_AC_HEADLESS_FRAGMENT";

    /**
     * Nulling the dialog reference lets the repeat calls and onResult skip it. Cancelling the sync
     * means one never finishes against a paused screen.
     */
    private void cleanUp() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if ((taskFragment != null) && (taskFragment.isRunning())) {
            taskFragment.cancelSync();
        }
    }


    /**
     * A non-cancellable spinner with no progress value, kept in progressDialog so that cleanUp and
     * onResult can close it.
     */
    protected void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.title_verifying_account));
        progressDialog.setTitle(getApplicationContext().getResources().getString(com.belnovel.mobile.R.string.app_name));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onStarted() {
        showProgressDialog();
    }


    @Override
    public void onProgress(int percent) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onResult(Boolean result) {
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog.hide();
        }
        // Replaces the "Logging on.." title set for notification and automatic logons.
        setTitle(getResources().getString(R.string.title_activity_select_account));

            // The forced-remote flag set before the sync picks the route. On success, the account
            // at selectedPosition is opened in WebRegisterActivity, with its sequence cast to long
            // to match the "newId" extra that Continue sends.
            if (taskFragment.getForceRemote()) {
                if (result) {
                    finish();
                AppConfig.setExitRequested(false);
                accountListView.setVisibility(View.VISIBLE);
                Intent intent = new Intent(this, WebRegisterActivity.class);
                intent.putExtra("newId", (long) accounts.get(selectedPosition).getSequence());
                startActivity(intent);
            }
                else {
                    accountListView.setVisibility(View.VISIBLE);
                    Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.title_check_network_connection), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
            // A normal sync that succeeds goes to PIN entry when the loaded account config enables
            // a PIN, and otherwise to MainActivity. A failed sync clears the loaded account so a
            // later tap starts fresh.
            if (result) {
                finish();
                AppConfig.setExitRequested(false);
                com.ixtatix.instantphr.soap.AppConfig cfg = AppConfig.getAccountInfo();
                if(cfg.isPinEnabled) {
                    if(AccountManager.getInstance().getCurrentAccount() == null) showNetworkError();
                    else{
                        accountListView.setVisibility(View.VISIBLE);
                        // A "PinPending" account is asked to set a new PIN (CHANGEPASSWORD mode);
                        // any other account has its existing PIN checked (VALIDATIONMODE).
                        if(AccountManager.getInstance().getCurrentAccount().getUnit().compareTo("PinPending") == 0)
                            PinManager.getInstance().setMode(PinMode.CHANGEPASSWORD);
                        else
                            PinManager.getInstance().setMode(PinMode.VALIDATIONMODE);
                        startActivity( new Intent(this, PinEntryActivity.class));
                    }
                }else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
            } else  {
                AccountManager.getInstance().clear();
                showNetworkError();
            }
        }
    }

    /**
     * Shows the list again, since it was hidden during logon, along with a centred network
     * message.
     */
    protected void showNetworkError(){
        accountListView.setVisibility(View.VISIBLE);
        Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.title_check_network_connection), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }
}
