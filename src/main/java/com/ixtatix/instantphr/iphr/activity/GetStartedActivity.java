/*
 * Shows a congratulations web page for the newly set-up account. When that page navigates to a url
 * whose query has action=success, it loads the account and starts a sync through a retained
 * SyncFragment. onCreate builds the page url from the account info and the current locale, shows a
 * progress dialog, attaches the WebView, and loads the url only when no sync is already running.
 * GetStartedWebViewClient intercepts navigation and reports load errors, while the SyncCallbacks
 * methods drive the same progress dialog and open MainActivity after a successful sync. Back
 * presses are ignored.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.BaseWebViewClient;
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.iphr.fragment.SyncFragment;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Once we set up account, show this page
 */
public class GetStartedActivity extends AppCompatActivity implements SyncFragment.SyncCallbacks{

    /**
     * Account id read in onCreate; it is narrowed to int when passed to AccountManager.load after
     * the page signals success.
     */
    private long siteId;
    private ProgressDialog progressDialog = null;
    private String url;
    private WebView webView;
    private static String TAG = GetStartedActivity.class.toString();

    //FLAG to maintain reading sync across orientation change
    private SyncFragment headlessFragment;
    /**
     * Same tag string as CodeInputActivity uses; each activity has its own fragment manager, so
     * the two do not collide.
     */
    private static String HEADLESS_FRAGMENT_TAG = "CODE_INPUT_HEADLESS_FRAGMENT";

    //Web view place holder
    protected FrameLayout webViewPlaceholder;
    //Header controls
    public TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        //Get the site id from db
        siteId = AccountManager.getInstance().getAccountId();
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);

        com.ixtatix.instantphr.soap.AppConfig siteConfig = AppConfig.getAccountInfo();
        //Get locale
        Locale current = getResources().getConfiguration().locale;
        // The page language comes from the device locale, appended as the langid query parameter
        // built by ImageDecoder.localeTag.
        url = siteConfig.congratulationsUrl + "?langid=" + ImageDecoder.localeTag(current);
        Log.d(TAG, "Loading Url..");
        //Show progress dialog
        if (progressDialog == null || !progressDialog.isShowing()) {
            // With the service flag a bare themed spinner is shown; otherwise a dialog with the
            // please-wait message.
            if (AppFlags.isServiceEnabled) {
                progressDialog = new ProgressDialog(this,R.style.MyDialogTheme);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                progressDialog.show();
            } else {
                progressDialog = ProgressDialog.show(this, "",
                        getApplicationContext().getResources().getString(R.string.title_please_wait));
                progressDialog.show();
            }
        }

        //Prepare web view
        setupWebView();
        //Set up the sync fragment
        FragmentManager fm = getSupportFragmentManager();
        headlessFragment = (SyncFragment) fm.findFragmentByTag(HEADLESS_FRAGMENT_TAG);

        if (headlessFragment == null) {
            headlessFragment = new SyncFragment();

            fm.beginTransaction()
                    .add(headlessFragment , HEADLESS_FRAGMENT_TAG)
                    .commit();
        }
        // After a recreation with a sync still running, the page is not reloaded; the sync result
        // moves the flow on.
        if (headlessFragment.isRunning()) {
            if (!progressDialog.isShowing()) progressDialog.show();
            return;
        }

        webView.loadUrl(url);
    }

    /**
     * Set up web control
     */
    private void setupWebView() {
        //Find place holder for web view
        webViewPlaceholder = (FrameLayout)findViewById(R.id.webViewPlaceholder);

        // Builds and configures the WebView when the field is empty: JavaScript, DOM storage and
        // popup windows are enabled, while cache and form data are cleared.
        if (webView == null) {
            webView = new WebView(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            //Settings
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.clearCache(true);
            webView.clearFormData();
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setDomStorageEnabled(true);

            webView.getSettings().setSaveFormData(false);
            webView.requestFocusFromTouch();
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setWebViewClient(new GetStartedWebViewClient());

        }
        // The view is attached to the placeholder frame from the layout each time this runs.
        webViewPlaceholder.addView(webView);


    }

    /**
     * Save states
     * @param outState bundle receiving the web view state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history is saved with the activity so onRestoreInstanceState can bring it
        // back.
        if(webView !=null) webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Relies on setupWebView having run in onCreate, which the framework calls before
        // onRestoreInstanceState.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog is not left attached to a destroyed window.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * WebView client to handle url loading
     */
    private class GetStartedWebViewClient extends BaseWebViewClient  {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            Log.d(TAG, "shouldOverrideUrlLoading url " + urlString);
            try {
                URL url = new URL(urlString);
                Log.d(TAG, "Path :" + url.getPath());
                Map<String, String> queries;
                queries = ImageDecoder.parseQuery(url);

                if (queries.size() > 0) {
                    String action = queries.get("action");
                    if (action != null && action.toLowerCase().compareTo("success") == 0) {
                        AccountManager.getInstance().load((int)siteId, GetStartedActivity.this, true);
                        headlessFragment.startSync();

                        return true;
                    }
                }
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                // not a parsable url: fall back to the default handling
            }
            return super.shouldOverrideUrlLoading(view, urlString);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            //Hide progress if any
            if(progressDialog!=null)progressDialog.dismiss();
            if (titleView != null)
            {
                String sTitle;
                sTitle = view.getTitle();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "onReceivedError : " + description);
            if (!AppConfig.isNetworkConnected(GetStartedActivity.this)) {
                Toast toast = Toast.makeText(GetStartedActivity.this.getApplicationContext(),
                        GetStartedActivity.this.getApplicationContext().getResources().getString(R.string.title_check_network_connection),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                //go to no network page
                Intent networkIntent = new Intent(GetStartedActivity.this, NoNetworkActivity.class);
                GetStartedActivity.this.startActivity(networkIntent);

            } else if ((errorCode == ERROR_CONNECT) || (errorCode == ERROR_HOST_LOOKUP)) {
                Intent networkIntent = new Intent(GetStartedActivity.this, NoNetworkActivity.class);
                GetStartedActivity.this.startActivity(networkIntent);
            }
            else {
                Toast toast = Toast.makeText(GetStartedActivity.this.getApplicationContext(), description, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onBackPressed() {
        //Back is disabled on this screen
    }

    @Override
    public void onStarted() {
        // If the progressdialog is not shown previously, invoke it.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onResult(Boolean res) {
        progressDialog.dismiss();
        progressDialog.hide();
        if (res) {
            finish();
            Intent myIntent = new Intent(GetStartedActivity.this,
                    MainActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
        }
        else {
            Toast toast = Toast.makeText(this,
                    getApplicationContext().getResources().getString(R.string.title_check_network_connection),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onCancelled() {

    }
}
