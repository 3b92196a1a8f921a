/*
 * Hosts a WebView that signs the user in by posting a login form, lands on the record switcher
 * page, and hands the record the user picks back to the calling activity as a "recordId" extra
 * with RESULT_OK. When the page navigates to the configured success URL, the chosen id is read
 * from its "recordid" query parameter and a confirmation dialog decides whether to finish. If that
 * id is not in the account's cached record list, a background task refetches the list first. The
 * recordSwitched, switchDeclined and recordLoaded flags let whichever of the dialog click or the
 * finished fetch comes second complete the flow. Page start and finish show and hide a shared
 * progress dialog, load errors swap the WebView for a retry panel, and a session-expired page
 * triggers a fresh login post.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.soap.PatientRecord;
import com.ixtatix.instantphr.soap.RecordList;
import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.ActionType;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.NetworkState;
import com.ixtatix.instantphr.iphr.database.BaseWebViewClient;
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.iphr.model.Refreshable;
import com.ixtatix.instantphr.iphr.security.SessionTimer;
import com.ixtatix.instantphr.iphr.webservice.WebServiceClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

/**
 * Implements Refreshable so it can be registered as the session timer's listener in
 * onUserInteraction.
 */
public class RecordSwitcherActivity extends AppCompatActivity implements Refreshable {

    public static final String TAG = "RecordSwitcherActivity";
    public static final String RECORD_TAG = "RecordSwitcherActivity";
    protected FrameLayout webViewContainer;
    public String initialRecordId = null;

    public TextView actionBarTitle;


    /**
     * Guid of the record selected when the switcher opened or when the success URL was last
     * intercepted; it is returned unchanged when the user backs out of the switcher page, and it
     * becomes pendingRecordId when the record list cannot be fetched.
     */
    public String recordId = null;
    /**
     * Id the page asked to switch to, read from the success URL's "recordid" parameter; it is the
     * value handed back on a confirmed switch and is set to null when the user declines.
     */
    public String pendingRecordId;
    /**
     * Set in onPageStarted, so it holds the URL of the page whose load last started rather than
     * the last finished one; back handling and the session-expired check compare against it.
     */
    public String currentUrl = null;
    private String errorUrl = null;
    private WebView webView;
    private ValueCallback<Uri> uploadMessage = null;
    private ValueCallback<Uri[]> filePathCallback = null;
    /**
     * Index into the account's record list whose guid goes into the first login post in onCreate.
     */
    int recordIndex = 0;
    /**
     * Shared by page loads and the record-switch flow; showProgressDialog replaces it with a new
     * dialog on each call, so callers check isShowing first to avoid stacking dialogs.
     */
    private ProgressDialog progressDialog;
    private String baseUrl;
    /**
     * recordSwitched and switchDeclined hold the user's answer to the confirmation dialog, and
     * recordLoaded is set when the background record fetch completes; the dialog handlers and
     * onRecordLoaded read them so the flow finishes on whichever event comes second.
     */
    public boolean recordSwitched = false;
    public boolean switchDeclined = false;
    public boolean recordLoaded = false;
    /**
     * Set by the retry button so the next finished page hides the network error panel and clears
     * networkError.
     */
    public boolean reloadPending = false;
    /**
     * Set on a load error; while true, a finished page shows "No Network" as the title instead of
     * the page title.
     */
    public boolean networkError = false;


    /**
     * Pixel width of the blank action view placed in the menu's space item, computed in
     * onCreateOptionsMenu.
     */
    public int spacerWidth = 0;

    private SessionTimer sessionTimer;
    private RelativeLayout networkContainer;
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_switcher);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().openOptionsMenu();


        ActionBar  supportActionBar = getSupportActionBar();
        supportActionBar.setCustomView(R.layout.mainappbarrecordswitcher);
        supportActionBar.setDisplayShowCustomEnabled(true);
        actionBarTitle = (TextView) findViewById(R.id.txtActionBarTitle);
        Log.d(RECORD_TAG, "RecordSwitcher Start");

        Intent intent = getIntent();
        // Requires a selected record; its guid is the record reported back if the user leaves
        // without switching.
        recordId = AccountManager.getInstance().getSelectedRecord().recordGuid;
        sessionTimer = ((PHRApplication) getApplication()).getSessionTimer();
        // Remote debugging of WebView content is turned on only from KitKat on and only when the
        // auth flag is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ! AppFlags.isAuthEnabled) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        networkContainer = (RelativeLayout) findViewById(R.id.network_container);
        retryButton = (Button) findViewById(R.id.btnNetworkRetry);

        // Retry reloads only when a connection exists; reloadPending makes onPageFinished swap the
        // error panel back for the WebView once the reload completes.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConfig.isNetworkConnected(RecordSwitcherActivity.this)) {
                    Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.title_nonetwork), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else {
                    webView.reload();
                    reloadPending = true;
                    AppConfig.setConnectionState(NetworkState.NETWORK_RECOVERED);
                }
            }
        });

        // This is the soap AppConfig type; when no account info exists, baseUrl stays null.
        com.ixtatix.instantphr.soap.AppConfig appConfig = AppConfig.getAccountInfo();
        if (appConfig != null) {
            baseUrl = appConfig.recordSwitcherUrl;
        }
        webView = new WebView(this);
        webViewContainer = (FrameLayout)findViewById(R.id.webViewPlaceholder);

        // The first page is the login post for the record at recordIndex, with retUrl set to the
        // switcher page's /m/ path.
        postLoginByIndex(ActionType.AUTOLOGIN, recordIndex, true);
         setupWebView();
         webView.setWebViewClient(new RecordWebViewClient());

    }

    /**
     * Home (the up arrow) behaves like the back key, and every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recordswitcher, menu);
        // The spacer is as wide as the back-arrow image plus 48 dp; for example a 72 px bitmap at
        // density 2.0 gives 72 + 96 = 168 px.
        Bitmap b  = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_back_purple);
        spacerWidth = b.getWidth() + dpToPx(48);
        View v = new View(getApplicationContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(spacerWidth , ViewGroup.LayoutParams.MATCH_PARENT));
        // Requires the inflated menu to contain the space item; its action view becomes the blank
        // spacer.
        MenuItem mi = menu.findItem(R.id.space);
        mi.setActionView(v);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Configures settings and the two clients on the WebView built in onCreate and adds it to the
     * placeholder container; it runs after the initial login post has already been issued.
     */
    private  void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.clearFormData();
        // Universal access from file URLs is enabled only above Jelly Bean, that is from API 17.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // With multiple windows supported, window.open and target=_blank links go through
        // onCreateWindow below instead of loading in this view.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.requestFocusFromTouch();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new RecordWebViewClient());
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                RecordSwitcherActivity.this.runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (isAppOrigin(request.getOrigin())) {
                                request.grant(request.getResources());
                            } else {
                                request.deny();
                            }
                        } else {
                            requestStoragePermission();
                        }
                    }
                });
            }
            @Override
            public void onPermissionRequestCanceled (PermissionRequest request) {
                Toast.makeText(RecordSwitcherActivity.this, "File chooser need permission to acess file", Toast.LENGTH_LONG).show();
            }

            // Only one chooser can be pending: an earlier callback is first completed with null,
            // so the earlier file input receives a cancelled result.
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                if (RecordSwitcherActivity.this.filePathCallback != null) {
                    RecordSwitcherActivity.this.filePathCallback.onReceiveValue(null);
                    RecordSwitcherActivity.this.filePathCallback = null;
                }

                RecordSwitcherActivity.this.filePathCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    // Request code 1 is matched in onActivityResult, which delivers the picked
                    // files to the stored callback.
                    RecordSwitcherActivity.this.startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    // The callback is cleared and false returned, so this activity will not call
                    // it for this request.
                    RecordSwitcherActivity.this.filePathCallback = null;
                    Toast.makeText(RecordSwitcherActivity.this, "File chooser custom Error", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                Log.d(TAG, "onCreateWindow");
                // The new WebView is only handed to the transport and is not added to the layout
                // or given clients here; returning true tells WebView a window was supplied.
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }
        });

        webViewContainer.addView(webView);
    }

    @Override
    public void onUserInteraction() {
        if(AccountManager.getInstance().isLoggedIn()) {
            if (sessionTimer != null && AppConfig.getAccountInfo() != null) {
                sessionTimer.setTimeoutSeconds(AppConfig.getAccountInfo().autoLockTimeOutSeconds);
                sessionTimer.setListener(this);
                sessionTimer.start();
            }
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    protected void onDestroy(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        Log.d(RECORD_TAG, "Record after recordswitch activity ends " + pendingRecordId
        );
        super.onDestroy();

    }

    /**
     * Routes the switcher page's navigations: it intercepts the success and session-expired URLs,
     * drives the progress dialog from page start and finish, and turns load errors into the
     * network panel.
     */
    private class RecordWebViewClient extends BaseWebViewClient {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }



            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Requires account info; the success URL carries the chosen record in its
                // "recordid" query parameter.
                if (AppConfig.matchesUrl(url, AppConfig.getAccountInfo().recordSwitcherSuccessUrl)) {
                    AccountManager accountManager = AccountManager.getInstance();
                    final PatientRecord currentRecord = accountManager.getSelectedRecord();
                    recordId = currentRecord.recordGuid;
                    Uri uri = Uri.parse(url);
                    pendingRecordId = uri.getQueryParameter("recordid");
                    boolean recordFound  = false;
                    // indexOfRecord returns -1 when the id is not in the cached record list, which
                    // decides whether a refetch is needed.
                    if (accountManager.indexOfRecord(pendingRecordId) != - 1){
                        recordFound = true;
                    }

                    if (!recordFound){
                        // The refetch starts before the dialog appears, so it may finish before or
                        // after the user answers; the current record's guid is passed as the one
                        // to select.
                        loadRecordAsync(recordId);
                    }

                    final boolean finalRecordFound = recordFound;
                    // Not cancelable, so the user must pick yes or no; either button also
                    // dismisses the dialog.
                    new AlertDialog.Builder(RecordSwitcherActivity.this)
                            .setTitle(getApplicationContext().getString(R.string.title_dialog_confirm_record_switch))
                            .setMessage(getApplicationContext().getString(R.string.record_switch_dialog_confirm_text))
                            .setPositiveButton(getApplicationContext().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without a connection the switch is not started; the dialog
                                    // closes and the page stays as it is.
                                    if (AppConfig.isNetworkConnected(RecordSwitcherActivity.this)) {
                                        recordSwitched = true;
                                        Log.d(RECORD_TAG, "Record after OK click " + pendingRecordId);

                                        // If the chosen record is already known, or the refetch
                                        // has finished, the result is returned at once; otherwise
                                        // a progress dialog waits, and onRecordLoaded returns the
                                        // result because recordSwitched is now set.
                                        if (finalRecordFound || recordLoaded) {
                                            if (progressDialog != null && progressDialog.isShowing()){
                                                progressDialog.cancel();
                                            }
                                            Intent result = new Intent();
                                            result.putExtra("recordId", pendingRecordId);
                                            setResult(Activity.RESULT_OK, result);
                                            finish();
                                        } else {
                                            if (progressDialog == null || !progressDialog.isShowing()){
                                                showProgressDialog();
                                            }
                                        }
                                    }
                                    else {
                                        Toast.makeText(RecordSwitcherActivity.this, getApplicationContext().getResources().getString(R.string.title_check_network_connection),  Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNeutralButton(getApplicationContext().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingRecordId = null;
                                    switchDeclined = true;
                                    // Declining recreates the activity so the switcher starts
                                    // fresh; if the refetch is still running, the recreate is left
                                    // to onRecordLoaded, which checks switchDeclined. When the
                                    // record was found, no refetch was started and declining just
                                    // closes the dialog.
                                    if (!finalRecordFound && recordLoaded) {
                                        recreate();
                                    }else {
                                        if (!finalRecordFound && ! recordLoaded && (progressDialog == null || !progressDialog.isShowing())) {
                                            showProgressDialog();

                                        }
                                    }


                                }
                            }).setCancelable(false).create().show();

                    // Returning true keeps the WebView from loading the success URL itself.
                    return true;
                }

                //see if we need to login if session expired
               if (AppConfig.matchesUrl(currentUrl, AppConfig.getAccountInfo().sessionExpiredUrl)) {
                 postLoginByIndex(ActionType.AUTOLOGIN, 0, false);
                   return true;
               }

                return super.shouldOverrideUrlLoading(view, url);
            }


        @Override
            public void onPageFinished(WebView webView, String url) {

                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // Only a load started by the retry button restores the WebView and clears the
                // error flag; other loads leave the panel as it was.
                if (reloadPending){
                    showNetworkError(false, null);
                    reloadPending = false;
                    networkError = false;
                }
                // While networkError is still set, as when the failed page itself finishes, the
                // title reads "No Network" instead of the page title.
                if(actionBarTitle != null) {
                    if(webView.getTitle() != null) {
                        if (!networkError)
                            actionBarTitle.setText(webView.getTitle());
                        else
                            actionBarTitle.setText("No Network");
                    }
                }

                super.onPageFinished(webView, url);
            }


            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Stored before the progress dialog is shown so back handling and the
                // session-expired check see the page now loading.
                currentUrl = url;
                if (!isFinishing() && (progressDialog == null || !progressDialog.isShowing())) {
                    showProgressDialog();

                }
                Log.d(TAG, "web page started " + url);
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {

                if (progressDialog.isShowing()){
                   progressDialog.dismiss();
                   progressDialog.hide();
                }
                // Stays set until a load started by the retry button finishes.
                networkError = true;
                Log.d(TAG, "onReceivedError : " + description);
                // Handle the error
                if (!AppConfig.isNetworkConnected(RecordSwitcherActivity.this)) {

                    Toast toast= Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.title_check_network_connection), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    if (!AppConfig.isOfflineMode()){
                        showNetworkError(true, failingUrl);
                    } else {
                        AppConfig.setOfflineMode(false);
                        finish();
                    }

                }else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT) {
                    if (!AppConfig.isOfflineMode()) {
                        showNetworkError(true, failingUrl);

                    } else {
                        AppConfig.setOfflineMode(false);
                        finish();
                    }
                } else {
                    Toast toast= Toast.makeText(getApplicationContext(), description, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            /**
             * Fetches the authorized record list on a worker thread and, back on the UI thread,
             * completes whichever answer the confirmation dialog has recorded.
             */
            private class RecordLoadTask extends AsyncTask<String, String,Void> {
                @Override
                protected Void doInBackground(String... params) {
                   return loadRecordInBackground(params);
                }

                @Override
                protected void onPostExecute(Void v) {
                   onRecordLoaded(v);
                }

                /**
                 * Runs on the worker thread with params[0] as the guid to select in the fetched
                 * list. A null list or any exception leaves the cached list unchanged, and the
                 * progress dialog is posted to the UI thread only when the web service call
                 * returns without throwing.
                 */
                protected Void loadRecordInBackground(String... params)  {

                    try {
                        final String recId =  params[0];
                        //load records
                        WebServiceClient client = new WebServiceClient(AccountManager.getInstance().getServiceUrl());
                        final RecordList recordList = client.getAuthorizedRecords(AccountManager.getInstance().getToken());
                        if (recordList != null) {
                            // Store the list of records
                            AccountManager.getInstance().setRecordListAndSelect(recordList, recId);

                        } else {
                            // the list could not be fetched: the current record stays selected
                            pendingRecordId = recordId;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && (progressDialog == null || !progressDialog.isShowing())){
                                    showProgressDialog();
                                }
                            }
                        });



                    }catch(Exception e){
                        Log.d(TAG, "Error " + e.getLocalizedMessage());
                        // the list could not be fetched: the current record stays selected
                        pendingRecordId = recordId;
                    }
                    return null;
                }

                /**
                 * Runs on the UI thread after the fetch, successful or not: recordLoaded lets
                 * later dialog clicks act at once, and a switch already confirmed or declined is
                 * completed here.
                 */
                protected void onRecordLoaded(Void v) {
                    recordLoaded = true;
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.cancel();
                    }

                    // After a failed fetch pendingRecordId equals recordId, so the result then
                    // names the current record.
                    if(recordSwitched){
                        Intent result = new Intent();
                        result.putExtra("recordId", pendingRecordId);
                        setResult(Activity.RESULT_OK, result);
                        finish();

                    }
                    if (switchDeclined){
                        recreate();
                    }
                    super.onPostExecute(v);
                    return;
                }
            }

            /**
             * Each call starts a new task; the record-switch flow calls it once per intercepted
             * success URL whose record is missing.
             */
            private void loadRecordAsync(final String id){
                RecordLoadTask task = new RecordLoadTask();
                task.execute(id);
            }

        }


        /**
         * Builds the login form body and posts it to the login URL in the WebView. Mode 2 with the
         * id is added for CHANGERECORD and mode 4 with the id for AUTOLOGINANDCHANGE; other action
         * types such as AUTOLOGIN send neither. retUrl is appended only for auto login, giving a
         * body like authToken=...&mid=...&d=...&pt=2&st=...&langid=...&retUrl=/m/...
         */
        private void postLogin(ActionType actionType, String recordId, boolean isAutoLogin) {

            AccountManager manager = AccountManager.getInstance();
            Resources resources  = getResources();
            Configuration config = resources.getConfiguration();
            Locale locale = config.locale;
            String postParams = null;
            try {
                Log.d(TAG, "Posting authtoken");
                // Only the device model is URL-encoded, as ISO-8859-1, a charset every Java
                // platform must support, so the catch below is not expected to run.
                postParams = "authToken=" + manager.getToken() + "&mid=" + AppConfig.getMobileId()+
                        "&d=" + URLEncoder.encode(Build.MODEL, "ISO-8859-1") + "&pt=2&st=" +
                        AppConfig.getRegId() + "&langid=" + ImageDecoder.localeTag(locale);
                if (actionType == ActionType.CHANGERECORD) {
                    postParams += "&mode=2&id=" + recordId;
                }
                if (actionType == ActionType.AUTOLOGINANDCHANGE){
                    postParams += "&mode=4&id=" + recordId;
                }
                if (isAutoLogin){
                    postParams += "&retUrl=" + extractMobilePath(AppConfig.getAccountInfo().recordSwitcherUrl);

                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Earlier pages are dropped from the back/forward list before the login post loads.
            webView.clearHistory();
            webView.postUrl(manager.getLoginUrl(), EncodingUtils.getBytes(postParams, "BASE64"));

        }

        /**
         * index must lie within the account's record list; only that record's guid is passed on.
         */
        public void postLoginByIndex(ActionType actionType, int index, boolean isAutoLogin){
            PatientRecord record = AccountManager.getInstance().getRecords().get(index);
            postLogin(actionType, record.recordGuid, isAutoLogin);
        }

        @Override
        public void onBackPressed() {

            if (AppConfig.matchesUrl(currentUrl, AppConfig.getAccountInfo().recordSwitcherUrl)) {
                Intent result = new Intent();
                result.putExtra("recordId", recordId);
                setResult(Activity.RESULT_OK, result);
                finish();
                super.onBackPressed();
            }else{
                recreate();
            }
        }

        /**
         * Creates a new dialog on every call and stores it in progressDialog: with the service
         * flag set it is a themed, non-cancelable small spinner, otherwise a please-wait dialog.
         */
        private void showProgressDialog(){
            if (AppFlags.isServiceEnabled) {
                progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                progressDialog.show();
            }else{
                progressDialog = ProgressDialog.show(this, "", getApplicationContext().getResources().getString(R.string.title_please_wait));
                progressDialog.show();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

            // Request code 1 is the file chooser started in onShowFileChooser. A cancel or missing
            // data gives null for the single-URI callback, parseResult builds the Uri array for
            // the multi-file one, and each callback is cleared after use so it is answered once.
            if (requestCode == 1) {
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
                if (filePathCallback != null) {
                    Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
            }
        }

        /**
         * true shows the retry panel in place of the WebView and records the failing URL; false
         * restores the WebView.
         */
        public void showNetworkError(boolean showError, String url){
            errorUrl = url;
            if (!showError){
                networkContainer.setVisibility(View.GONE);
                webViewContainer.setVisibility(View.VISIBLE);
            }else {
                networkContainer.setVisibility(View.VISIBLE);
                webViewContainer.setVisibility(View.GONE);

            }

        }

        /**
         * Returns the part of url from the first "/m/" on: a URL ending in "/m/switch?x=1" gives
         * "/m/switch?x=1". A url without "/m/" makes indexOf return -1, and substring then throws.
         */
        public String extractMobilePath(String url){
            int index = url.indexOf("/m/");
            return url.substring(index);
        }


        /**
         * Asks for read access to external storage with request code 1; it is used below API 21 in
         * place of granting a web permission request.
         */
        public void requestStoragePermission(){
            ActivityCompat.requestPermissions(RecordSwitcherActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        }

        /**
         * Passes the origin with baseUrl and the login URL to AppConfig.matchesHost; a true result
         * lets onPermissionRequest grant the page's request.
         */
        private boolean isAppOrigin(Uri origin) {
            return AppConfig.matchesHost(origin, baseUrl, AccountManager.getInstance().getLoginUrl());
        }

        /**
         * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 1.75 gives
         * 17.5 + 0.5 = 18 px, and 48 dp at 2.0 gives 96 px.
         */
        public int dpToPx(int dp) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int px = (int) (dp * (displayMetrics.density) + 0.5f);
            return px;
        }
    }
