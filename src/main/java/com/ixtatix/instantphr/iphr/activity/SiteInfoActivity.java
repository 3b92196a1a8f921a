/*
 * Shows the current account's site-information page in a WebView built in code. A redirect to the
 * account's registration URL is turned into a stored account before control passes to
 * WebRegisterActivity. On a fresh start, onCreate reads siteInfoUrl and registrationUrl from
 * AppConfig, clears cookies, and loads the page behind a progress dialog. SiteWebViewClient
 * catches any navigation whose URL AppConfig.matchesUrl matches to baseUrl. It then takes an
 * optional auth code from the query, finds or inserts a "Pending" account row for the site, and
 * forwards that row's id as "newId". Loss of network sends the user to NoNetworkActivity, and
 * onRestart reloads the page once AppConfig reports the network as recovered.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.BaseWebViewClient;
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.iphr.database.NetworkState;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class SiteInfoActivity extends AppCompatActivity {
    /**
     * setupWebView creates this view only while it is null, then attaches it to the placeholder
     * container.
     */
    private WebView webView;
    /**
     * Registration URL of the current account. Navigations matching it are intercepted instead of
     * loaded. It is set in onCreate and refreshed in onRestart.
     */
    private String baseUrl;
    /**
     * Set true for every resource the page requests and false when a page finishes or fails.
     */
    private boolean resourceLoading;

    private ProgressDialog progressDialog = null;
    public static final String TAG = SiteInfoActivity.class.toString();

    /**
     * Row id of the account inserted or found during interception, sent to WebRegisterActivity in
     * the "newId" extra.
     */
    private long newAccountId;

    private Button confirmButton;

    protected FrameLayout webViewContainer;

    /**
     * Goes straight to registration with no "newId" extra. Finishing first keeps this page off the
     * back stack.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
            Intent intent = new Intent(SiteInfoActivity.this, WebRegisterActivity.class);
            SiteInfoActivity.this.startActivity(intent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_info);

        confirmButton = (Button) findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(registerClickListener);

        AppConfig.pruneCache(this, 30);
        com.ixtatix.instantphr.soap.AppConfig info;
        info = AppConfig.getAccountInfo();
        // baseUrl must be set before the loadUrl call below, because the client compares every
        // later navigation against it.
        baseUrl = AppConfig.getAccountInfo().registrationUrl;

        setupWebView();

        // Only on first creation are cookies wiped, so the site starts with no session, and the
        // page loaded. After recreation the page comes back through onRestoreInstanceState instead
        // of a new request. sync() flushes the cookie removal to storage.
        if (savedInstanceState == null) {
            CookieSyncManager syncManager = CookieSyncManager.createInstance(webView.getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            syncManager.sync();

            showProgressDialog();
            webView.loadUrl(info.siteInfoUrl);
        }


        // The Up arrow is offered only when stored account records already exist, so there is
        // somewhere to go back to.
        if (AccountManager.getInstance().hasAccounts(this)){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    private void setupWebView() {
        webViewContainer = (FrameLayout) findViewById(R.id.webViewPlaceholder);

        if (webView == null) {
            webView = new WebView(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);

            // Cache and form data are cleared each time the view is built, and
            // setSaveFormData(false) below stops new form input from being kept.
            webView.clearCache(true);
            webView.clearFormData();

            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSupportMultipleWindows(true);


            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setSaveFormData(false);

            webView.requestFocusFromTouch();
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            webView.setWebViewClient(new SiteWebViewClient());
        }
        // Runs on every call, including when webView was already set.
        webViewContainer.addView(webView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the bundle so onRestoreInstanceState can rebuild it
        // without reloading.
        if (webView != null)
            webView.saveState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }



    private void showProgressDialog() {
        // A dialog is created only when none is showing, so calls from both onCreate and onRestart
        // never stack two dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getApplicationContext().getString(R.string.title_loading_text));
            progressDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The state is reset to CONNECTED before reloading, so only the first restart after a
        // recovery reloads the page.
        if (AppConfig.getConnectionState() == NetworkState.NETWORK_RECOVERED) {
            AppConfig.setConnectionState(NetworkState.CONNECTED);
            com.ixtatix.instantphr.soap.AppConfig info;
            info = AppConfig.getAccountInfo();
            baseUrl = AppConfig.getAccountInfo().registrationUrl;
            showProgressDialog();
            webView.loadUrl(info.siteInfoUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // When AccountManager reports a single pending account, AppConfig is marked online first.
        // Back always finishes this activity without calling super.
        if (AccountManager.getInstance().isSinglePending(this)){
            AppConfig.setOnline(true);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the reference on pause means the next showProgressDialog builds a fresh dialog
        // for the resumed window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private class SiteWebViewClient extends BaseWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL while offline, and
            // NoNetworkActivity is shown instead.
            if (!AppConfig.isNetworkConnected(SiteInfoActivity.this)) {
                Intent intent = new Intent(SiteInfoActivity.this, NoNetworkActivity.class);
                SiteInfoActivity.this.startActivity(intent);
                return true;
            }

            // A matching URL is never loaded. It is read as the result of the site-info page and
            // always returns true.
            if (AppConfig.matchesUrl(url, baseUrl)) {
                try {
                    // process result
                    URL pageUrl = new URL(url);
                    Map<String, String> queryPairs = ImageDecoder.parseQuery(pageUrl);
                    // The "Code" query value is used only when the query has at least one pair and
                    // the site has person-specific codes on. If the key is absent, Map.get gives
                    // null, and that null is what setAuthToken receives.
                    if (queryPairs.size() > 0 && AppConfig.getAccountInfo().isPersonSpecificCodeEnabled) {
                        String personSpecificCode = queryPairs.get("Code");
                        AppConfig.setAuthToken(personSpecificCode);
                    }

                    com.ixtatix.instantphr.soap.AppConfig credInfo = AppConfig.getAccountInfo();
                    PhrDatabaseHelper database = PhrDatabaseHelper.getInstance(getBaseContext());
                    ReadingDetails site = database.getAccountByUrl(credInfo.siteUrl);
                    // A sequence of -1 means no stored account has this siteUrl. An existing
                    // account simply reuses its sequence as newAccountId.
                    if (site.getSequence() == -1){
                        // new site, insert it into the database as pending
                        ReadingDetails newSite = new ReadingDetails();
                        // Field mapping for the new row: label and display value hold the site's
                        // name and service URL, type holds the site URL, notes holds the site-info
                        // URL, and unit "Pending" marks it unfinished. ViewAccountSettingActivity checks that
                        // unit when switching accounts.
                        newSite.setLabel(AppConfig.getInstanceInfo().getName());
                        newSite.setDisplayValue(AppConfig.getInstanceInfo().getServiceUrl());
                        newSite.setType(credInfo.siteUrl);
                        newSite.setNotes(credInfo.siteInfoUrl);
                        newSite.setUnit("Pending");
                        newAccountId = database.insertAccount(newSite);
                    }else {
                        newAccountId = site.getSequence();
                    }


                    // The page is finished before launching registration, so backing out of
                    // registration does not return here.
                    SiteInfoActivity.this.finish();
                    Intent intent = new Intent(SiteInfoActivity.this, WebRegisterActivity.class);
                    intent.putExtra("newId", newAccountId);
                    SiteInfoActivity.this.startActivity(intent);
                } catch (MalformedURLException e) {
                    return true;
                } catch (UnsupportedEncodingException e) {
                    return true;
                }
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            resourceLoading = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // cancel() runs only while the dialog is showing, so a page that finishes after
            // onPause has nulled the dialog does nothing here.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            resourceLoading = false;
            super.onPageFinished(view, url);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            resourceLoading = false;

            Log.d(TAG, "onReceivedError : " + description);
            // When network is turn off
            if (!AppConfig.isNetworkConnected(SiteInfoActivity.this)) {
                Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.title_check_network_connection), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();

                Intent mainIntent = new Intent(SiteInfoActivity.this, NoNetworkActivity.class);
                SiteInfoActivity.this.startActivity(mainIntent);
            } else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT) {
                Intent mainIntent = new Intent(SiteInfoActivity.this, NoNetworkActivity.class);
                SiteInfoActivity.this.startActivity(mainIntent);
            }
            else {
                Toast toast = Toast.makeText(getApplicationContext(), description, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
