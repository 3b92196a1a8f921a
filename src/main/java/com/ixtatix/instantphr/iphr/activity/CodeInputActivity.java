/*
 * Collects a site code and hands it to a retained SiteLookupFragment, which runs the lookup and
 * reports back through the SiteLookupCallbacks methods. The code comes from the person typing it,
 * from the launching intent's "code" extra, or from AppFlags.environmentName when auto-submit is
 * on. onCreate first makes sure a registration id exists, opening RegistrationTokenActivity and
 * returning early when one is missing and the network is up; onRestart then recreates the
 * activity, because in that case the fragment was never attached. submitCode checks the code's
 * length and the network before starting the lookup, and onStarted shows a blocking progress
 * dialog. onResult then routes on the result string to WebRegisterActivity, SiteExistWarnActivity,
 * an error dialog or the error styling, and pausing cancels any running lookup.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.fragment.SiteLookupFragment;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

public class CodeInputActivity extends AppCompatActivity implements SiteLookupFragment.SiteLookupCallbacks {

    public static String TAG = "CodeInputActivity";
    /**
     * Tag used to find the retained lookup fragment again after the activity is recreated, so a
     * lookup started before a configuration change keeps reporting to the new instance.
     */
    private static String HEADLESS_FRAGMENT_TAG = "CODE_INPUT_HEADLESS_FRAGMENT";

    private Button submitButton;
    private TextView codeField;
    /**
     * When true, submitCode overwrites the field with the intent's code or
     * AppFlags.environmentName, and onCreate swaps to the auto-login layout. onCreate resets it
     * from AppFlags.isSyncEnabled, a "code" extra forces it back to true, and an InvalidSiteCode
     * result turns it off.
     */
    private boolean autoSubmit = true;

    private SiteLookupFragment headlessFragment; //headless fragment that runs the site lookup

    //Header controls
    protected TextView titleView;
    protected TextView helpLinkView;

    //Progress dialog handler
    private ProgressDialog progressDialog;

    //Dialog to show
    private AlertDialog errorDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoSubmit = AppFlags.isSyncEnabled;
        setContentView(R.layout.codeinput_main);
        //Get Help Link control
       helpLinkView = (TextView) findViewById(R.id.txtHelpLink);
         helpLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), AppCodeHelpActivity.class);
                startActivity(myIntent);
            }
        });

        PackageInfo pinfo;
        TextView lblVersion;
        lblVersion = (TextView) findViewById(R.id.lblVersion);
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String verName = pinfo.versionName;
            // The version label may be absent from the layout, hence the null check; failing to
            // read the package info only logs.
            if(lblVersion!=null) lblVersion.setText("v " + verName);
        } catch(Exception e){
            Log.e(TAG,e.getLocalizedMessage());
        }
        codeField = (TextView) findViewById(R.id.txtCode);
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitCode();
                    handled = true;
                }
                return handled;
            }
        });
        // Prefills the environment name; a "code" extra further down replaces it.
        codeField.setText(AppFlags.environmentName);

        titleView = (TextView) findViewById(R.id.lblCodeInputTitle);


        submitButton = (Button) findViewById(R.id.btnSubmitCode);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        // Loads the stored configuration only when no registration id is in memory yet, so the
        // check below sees the persisted value.
        if (TextUtils.isEmpty(AppConfig.getRegId())) {
            AppConfig.initialize(getApplicationContext());
        }
        //No registration token yet: request one first
        if (TextUtils.isEmpty(AppConfig.getRegId()) && AppConfig.isNetworkConnected(CodeInputActivity.this)) {
            // Leaves before the headless fragment is created, so headlessFragment stays null;
            // onRestart uses that null to recreate the activity once the token screen closes.
            // Without a network the flow continues without a token.
            final Intent intent = new Intent(CodeInputActivity.this, RegistrationTokenActivity.class);
            intent.putExtra("isCloseOnly",true);
            startActivity(intent);
            return;
        }
        //Get the site code from the launching intent
        if(getIntent().getStringExtra("code") != null) {
            codeField.setText(getIntent().getStringExtra("code"));
            autoSubmit = true;
        }



        //Restore state on configuration change
        FragmentManager fm = getSupportFragmentManager();
        headlessFragment = (SiteLookupFragment) fm.findFragmentByTag(HEADLESS_FRAGMENT_TAG);

        if (headlessFragment == null) {
            // The fragment is built with this activity, which receives onStarted, onResult and the
            // other callbacks.
            headlessFragment = new SiteLookupFragment(this);

            fm.beginTransaction()
                    .add(headlessFragment , HEADLESS_FRAGMENT_TAG)
                    .commit();
        }
        // Dialogs are not carried over a recreation, so the spinner is shown again when the
        // retained fragment still reports a lookup running.
        if (headlessFragment.isLookingUp()) {
            showProgress();
        }

        //try to login automatically
        if(autoSubmit){
            // The auto-login layout replaces the code input layout, but the views found above stay
            // referenced; the InvalidSiteCode branch of onResult uses codeField's root view to put
            // the code input back.
            setContentView(R.layout.activity_codeautologin);
            submitCode();
        }

    }

    @Override
    public void onBackPressed() {
        // With at least one stored account the activity is finished before the default back
        // handling runs.
        if (PhrDatabaseHelper.getInstance(this).getAccounts().size() != 0) {
            this.finish();
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        //back from the registration token screen that onCreate stopped for: run onCreate again
        if (headlessFragment == null) {
            super.onRestart();
            recreate();
            return;
        }
        // showProgress disabled the button during an earlier lookup, so it is re-enabled here for
        // a new attempt.
        if(!AccountManager.getInstance().hasAccounts(this))
        {
            //not registered: reset the site code screen
            submitButton.setEnabled(true);
            codeField.setText("");
        }

        //Show progress dialog for auto login
        if (headlessFragment.isLookingUp()) {
            showProgress();
        }
        // In auto mode every return to this screen submits the forced code again.
        if(autoSubmit){
            setContentView(R.layout.activity_codeautologin);
            submitCode();
        }
        super.onRestart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Disables the submit button and shows a non-cancellable spinner; onResult and onRestart
     * re-enable the button. Each call builds a new dialog into progressDialog.
     */
    private void showProgress(){
        //Show progress dialog
        submitButton.setEnabled(false);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.codeinput_text_authenticating));
        progressDialog.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * In auto mode the field is first forced to the intent's code, or to AppFlags.environmentName
     * when there is none. A code of four or more characters goes to the fragment when the network
     * is up. A shorter one, e.g. "abc" with length 3, hides the keyboard and shows the error
     * styling. With no network a toast is shown and the activity closes.
     */
    private void submitCode(){
        if (autoSubmit) {
            codeField.setText(getIntent().getStringExtra("code") != null ? getIntent().getStringExtra("code") : AppFlags.environmentName); //force the code
        }
        if (codeField.getText().length() > 3 ) {
            //Check for network validation
            if (AppConfig.isNetworkConnected(this)) {
                headlessFragment.startLookup(codeField.getText().toString());
            }
            else {
                Toast toast = Toast.makeText(CodeInputActivity.this,
                        getApplicationContext().getResources().getString(R.string.title_check_network_connection),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();

                //Close on error
                this.finish();
            }

        } else {
            InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imgr.hideSoftInputFromWindow(codeField.getWindowToken(), 0);
            showCodeError();
        }
    }

    /**
     * Turns the title and help link to the warning colour and gives the field an orange border;
     * setBackground needs API 16, so older devices use setBackgroundResource.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void showCodeError() {
        titleView.setText(getApplicationContext().getString(R.string.title_codeinput_error));
        titleView.setTextColor(getResources().getColor(R.color.grc_site_code_warning));
        helpLinkView.setTextColor(getResources().getColor(R.color.grc_site_code_warning));
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            codeField.setBackgroundResource(R.drawable.bordertextboxorange);
        }
        else {
            codeField.setBackground(getResources().getDrawable(R.drawable.bordertextboxorange));
        }
    }


    @Override
    public void onStarted() {
        showProgress();
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onStop(){
        // Only the progress dialog is closed on stop; errorDialog is left for onDestroy.
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy(){
        dismissDialogs();
        super.onDestroy();
    }

    @Override
    public void onPause(){
        // Any running lookup is cancelled whenever the activity pauses, so a lookup is not left
        // running for a screen that is no longer in front.
        if (headlessFragment != null && headlessFragment.isLookingUp()) {
            headlessFragment.cancelLookup();
        }
        super.onPause();
    }

    /**
     * Closes both dialogs and cancels any running lookup; called from onDestroy so no dialog
     * outlives the window.
     */
    private void dismissDialogs(){
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(errorDialog != null){
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (headlessFragment != null && headlessFragment.isLookingUp()) {
            headlessFragment.cancelLookup();
        }
    }

    @Override
    public void onCancelled() {

    }

    /**
     * Dispatches on exact result strings: "success", "failed", "InvalidSiteCode", "exists" and
     * "pending". Any other string only closes the progress dialog and the keyboard.
     */
    @Override
    public void onResult(String result) {
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imgr.hideSoftInputFromWindow(codeField.getWindowToken(), 0);
        if (result.compareTo("success") == 0) {
            titleView.setText(getApplicationContext().getString(R.string.title_codeinput_subtitle));
            titleView.setTextColor(getResources().getColor(R.color.grc_text_bold));

            com.ixtatix.instantphr.soap.AppConfig appConfig = AppConfig.getAccountInfo();
            //Get the created site id to check what we've link it to existing
            PhrDatabaseHelper db= PhrDatabaseHelper.getInstance(getBaseContext());
            // The stored account matching the fetched site url decides the extra: a sequence other
            // than -1 is sent to WebRegisterActivity as the long "newId", while -1 adds nothing.
            ReadingDetails readingDetails = db.getAccountByUrl(appConfig.siteUrl);
            Intent myIntent = new Intent(this
                    , WebRegisterActivity.class);
            if(readingDetails.getSequence()!=-1)
            {

                myIntent.putExtra("newId",(long)readingDetails.getSequence());
            }

            finish();
            startActivity(myIntent);
        } else if (result.compareTo("failed") == 0) {
            // In auto mode the forced code is kept in the field; the dialog's OK button closes the
            // activity either way.
            if(!autoSubmit) {
                codeField.setText("");
            }
            submitButton.setEnabled(true);

            errorDialog = new AlertDialog.Builder(this).create();
            errorDialog.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
            errorDialog.setCancelable(false);
            errorDialog.setMessage(getApplicationContext().getResources().getString(R.string.title_check_network_connection));
            errorDialog.setIcon(R.drawable.ic_launcher);
            errorDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CodeInputActivity.this.finish();
                }
            });
            errorDialog.show();
        } else if (result.compareTo("InvalidSiteCode") == 0) {
            // A manually typed invalid code is cleared so it can be retyped.
            if(!autoSubmit) {
                codeField.setText("");
            } else {
                //from the auto-login screen back to the code input, for the person to type a code
                autoSubmit = false;
                setContentView(codeField.getRootView());
            }
            submitButton.setEnabled(true);
            showCodeError();
        } else if (result.compareTo("exists") == 0) {
            // The field is cleared and SiteExistWarnActivity opens on top, leaving this screen in
            // the back stack.
            codeField.setText("");
            submitButton.setEnabled(true);
            titleView.setText(getApplicationContext().getString(R.string.title_codeinput_subtitle));
            titleView.setTextColor(getResources().getColor(R.color.grc_text_bold));
            startActivity(new Intent(CodeInputActivity.this, SiteExistWarnActivity.class));
        } else if (result.compareTo("pending") == 0) {
            // Unlike "success", no "newId" extra is passed and this screen is finished first.
            codeField.setText("");
            submitButton.setEnabled(true);
            finish();
            startActivity(new Intent(this, WebRegisterActivity.class));
        }
    }
}
