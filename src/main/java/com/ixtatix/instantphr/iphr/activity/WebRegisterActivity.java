/*
 * Runs an account registration web page in a WebView. When the page navigates to the site's token
 * URL, the query parameters of that URL are turned into a locally stored account. onCreate clears
 * cookies and calls loadRegisterUrl, which builds the registration address from AppConfig values.
 * RegisterWebViewClient watches navigation, shows a progress dialog while pages load, and
 * intercepts the token URL to write the account row and its settings through PhrDatabaseHelper
 * before moving on to PIN entry or the getting-started screen. resourceLoading and pageFinished
 * are shared between the client callbacks and the state-saving code, and the file chooser callback
 * is held between onShowFileChooser and onActivityResult.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.BaseWebViewClient;
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.iphr.database.NetworkState;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.security.KeyStoreHelper;
import com.ixtatix.instantphr.iphr.security.PinManager;
import com.ixtatix.instantphr.iphr.security.PinMode;
import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class WebRegisterActivity extends AppCompatActivity {

    /**
     * Row id of the account this screen works on. It comes in through the "newId" extra and is
     * replaced by the id of a newly inserted account. When the person already has an account, the
     * row with this id is deleted along with its settings.
     */
    private long newId;

    private ProgressDialog progressDialog = null;

    private static final String TAG = WebRegisterActivity.class.toString();
    private WebView webView;
    private String baseUrl;

    private ValueCallback<Uri> filePathCallback;

    /**
     * Pending answer from onShowFileChooser. It is held until onActivityResult delivers the picked
     * files for request code 1, then cleared so it is answered only once.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_register);
        AppConfig.setRecovering(true);
        webView = (WebView) findViewById(R.id.webViewRegister);
        // Navigated URLs are later compared with this token URL to detect a finished registration.
        // The value stays empty when there is no account info.
        baseUrl = AppConfig.getAccountInfo() != null ? AppConfig.getAccountInfo().tokenUrl : "";

        if (baseUrl.isEmpty()) {
            finish();
            return;
        }
        if (getIntent().getExtras() != null) {
            newId = getIntent().getExtras().getLong("newId");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A null bundle means a fresh start, so old web session cookies are wiped before the
        // registration page loads. A recreated activity keeps its cookies.
        if (savedInstanceState == null) {
            // clear cookies
            if (Build.VERSION.SDK_INT >= 22) {
                Log.d(TAG, "Using clearCookies code for API >=" + String.valueOf(22));
                // The newer path clears and flushes through CookieManager alone. The older path
                // wraps the removal in CookieSyncManager start, stop and sync calls so the change
                // is written out.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                Log.d(TAG, "Using clearCookies code for API <" + String.valueOf(22));
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
            loadRegisterUrl();

        } else {
            // An empty bundle means onSaveInstanceState skipped saveState because a resource was
            // still loading, so there is no history to restore and the page is loaded again.
            // Otherwise the saved history is restored and only the clients are reattached.
            boolean loading = savedInstanceState.isEmpty();
            if (!loading) {
                WebView view = (WebView) findViewById(R.id.webViewRegister);
                view.restoreState(savedInstanceState);
            }
            webView = (WebView) findViewById(R.id.webViewRegister);
            configureWebView();
            webView.setWebViewClient(new RegisterWebViewClient());
            if (loading) {
                loadRegisterUrl();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the code used by onShowFileChooser. A cancelled pick or missing data
        // gives the single-Uri callback null, while parseResult builds the array, or null, for the
        // Lollipop callback from the same result.
        if (requestCode == 1) {
            Uri result = null;
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }

            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }

            if (filePathCallbackLollipop != null) {
                filePathCallbackLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallbackLollipop = null;
            }

        }
    }


    /**
     * The query carries the mobile id, the URL-encoded device model, the registration id and the
     * locale tag. The auth token is added as "code" only when a user is already logged in. The
     * non-cancelable dialog shown here is dismissed by the client when the page finishes or fails,
     * or in onPause and onDestroy.
     */
    private void loadRegisterUrl() {
        configureWebView();
        progressDialog = ProgressDialog.show(this, "", getApplicationContext().getResources().getString(R.string.title_please_wait));
        progressDialog.setCancelable(false);
        String url;
        Locale current = getResources().getConfiguration().locale;
        if (!AppConfig.isLoggedIn()) {
            url = String.format("%s?mid=%s&d=%s&pt=2&st=%s&langid=%s", AppConfig.getAccountInfo().registrationUrl, AppConfig.getMobileId(), URLEncoder.encode(Build.MODEL), AppConfig.getRegId(), ImageDecoder.localeTag(current));
        } else {
            url = String.format("%s?mid=%s&d=%s&code=%s&pt=2&st=%s&langid=%s",
                    AppConfig.getAccountInfo().registrationUrl,
                    AppConfig.getMobileId(),
                    URLEncoder.encode(Build.MODEL),
                    AppConfig.getAuthToken(),
                    AppConfig.getRegId(),
                    ImageDecoder.localeTag(current));
        }
        Log.d(TAG, "loading to " + url);

        AppConfig.setOnline(false);
        webView.loadUrl(url);
    }

    /**
     * Called on every load and on restore, so each call replaces the WebView and Chrome clients
     * with new instances. JavaScript is enabled, and form data is neither saved nor kept.
     */
    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.clearFormData();
        webView.setWebViewClient(new RegisterWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {

                WebRegisterActivity.this.runOnUiThread(new Runnable() {

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        // Grant the requested resources only above API 21, once the user agrees
                        if (Build.VERSION.SDK_INT > 21) {
                            // A finishing activity cannot show the dialog, so the request is
                            // denied at once instead of being left pending. The dialog below is
                            // not cancelable, so one of its two buttons always grants or denies
                            // the request.
                            if (isFinishing()) {
                                request.deny();
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(WebRegisterActivity.this);
                            builder.setTitle(getResources().getString(com.belnovel.mobile.R.string.app_name));
                            builder.setMessage(request.getOrigin() + " requests access to: "
                                    + TextUtils.join(", ", request.getResources()));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    request.grant(request.getResources());
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    request.deny();
                                }
                            });
                            builder.show();
                        }

                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A request still waiting from an earlier chooser is answered with null first,
                // which closes it before the new callback takes its place.
                if (filePathCallbackLollipop != null) {
                    filePathCallbackLollipop.onReceiveValue(null);
                    filePathCallbackLollipop = null;
                }

                filePathCallbackLollipop = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    // Returning true tells the WebView the callback will be answered later in
                    // onActivityResult. If no chooser activity exists, the callback is dropped and
                    // false is returned.
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    filePathCallbackLollipop = null;
                    Toast.makeText(WebRegisterActivity.this, "File chooser custom Error", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            // Hand a fresh WebView to requests that open a new window
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.d(TAG, "onCreateWindow");
                // The new view is not attached to the layout and gets no clients here. It only
                // fills the transport so the page's window request completes.
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here stops the dialog from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();

            progressDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set true by onLoadResource and cleared when a page finishes or fails. While it is true,
     * onSaveInstanceState skips saving WebView state, and onCreate then sees an empty bundle.
     */
    private boolean resourceLoading = false;

    /**
     * Only ever set to true, so once the first page finishes, onLoadResource stops opening the
     * progress dialog.
     */
    private boolean pageFinished = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (!resourceLoading) webView.saveState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Once the network is back, the state is marked connected and the registration page is
        // loaded again from the start.
        if (AppConfig.getConnectionState() == NetworkState.NETWORK_RECOVERED) {
            AppConfig.setConnectionState(NetworkState.CONNECTED);
            loadRegisterUrl();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field is nulled even when the dialog is not showing, so later callbacks create a new
        // one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private class RegisterWebViewClient extends BaseWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Navigation while offline is cancelled by returning true, and NoNetworkActivity is
            // shown instead.
            if (!AppConfig.isNetworkConnected(WebRegisterActivity.this)) {

                Intent intent = new Intent(WebRegisterActivity.this, NoNetworkActivity.class);
                startActivity(intent);
                return true;
            }
            // Reaching the token URL marks a finished registration. Every path through this branch
            // returns true, so the WebView never loads that URL, and URL or encoding failures are
            // ignored.
            if (AppConfig.matchesUrl(url, baseUrl)) {
                try {
                    URL urlObj = new URL(url);

                    Log.d(TAG, "Path :" + urlObj.getPath());

                    // authToken, pname and pdhash are read from the query, and any that are
                    // missing come back as null.
                    Map<String, String> m = ImageDecoder.parseQuery(urlObj);
                    String token = m.get("authToken");
                    String personName = m.get("pname");
                    String personHash = m.get("pdhash");
                    PhrDatabaseHelper dbh = PhrDatabaseHelper.getInstance(WebRegisterActivity.this);


                    // The PHRPERSONHASH setting that a new account stores below is the one looked
                    // up here, so a second registration of the same person is caught. In that case
                    // the row under newId and its settings are removed, and the user is sent back
                    // to account selection.
                    if (!dbh.getAccountSettingByKeyValue("PHRPERSONHASH", personHash).isUnset()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog.hide();
                        }
                        dbh.deleteAccount((int) newId);
                        dbh.deleteAccountSettingsForSite((int) newId);
                        AlertDialog.Builder builder = new AlertDialog.Builder(WebRegisterActivity.this);
                        builder.setTitle(getResources().getString(com.belnovel.mobile.R.string.app_name));
                        builder.setMessage(getResources().getString(R.string.msg_text_account_exists));
                        builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(WebRegisterActivity.this, SelectAccountActivity.class);
                                finish();
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });

                        builder.show();
                        return true;
                    }


                    com.ixtatix.instantphr.soap.AppConfig siteConfig = AppConfig.getAccountInfo();

                    // The account row takes the selected site's name and URL as its label and
                    // display value, and the site URL and site info URL as its type and notes.
                    // "Pending" goes in the unit field, which is used as the account's status.
                    ReadingDetails rd = new ReadingDetails();
                    rd.setLabel(AppConfig.getInstanceInfo().getName());
                    rd.setDisplayValue(AppConfig.getInstanceInfo().getServiceUrl());
                    rd.setType(siteConfig.siteUrl);
                    rd.setNotes(siteConfig.siteInfoUrl);
                    rd.setUnit("Pending");

                    newId = dbh.insertAccount(rd);

                    siteConfig = AppConfig.getAccountInfo();

                    // The row is read back by its new id. Its unit becomes "PinPending" when the
                    // site uses a PIN, otherwise "Registered".
                    ReadingDetails savedAccount = dbh.getAccount((int) newId);
                    try {

                        if (siteConfig.isPinEnabled) {
                            savedAccount.setUnit("PinPending");
                        } else {
                            savedAccount.setUnit("Registered");
                        }


                        dbh.updateAccount(savedAccount);

                        // Each setting is a ListItem whose position is the account id, whose name
                        // is the key and whose subtitle is the value. The token is stored only
                        // after KeyStoreHelper encryption, and the person name defaults to
                        // "Person" when pname is missing.
                        ListItem accountSetting = new ListItem();
                        accountSetting.setAccountId((int) newId);
                        accountSetting.setName("TOKEN");
                        KeyStoreHelper k = KeyStoreHelper.getInstance();
                        String encrypted = k.encrypt("instantPHR", token);
                        accountSetting.setSubtitle(encrypted);

                        dbh.insertAccountSetting(accountSetting);

                        accountSetting = new ListItem();
                        accountSetting.setAccountId((int) newId);
                        accountSetting.setName("LOGINURL");
                        accountSetting.setSubtitle(siteConfig.loginUrl);

                        dbh.insertAccountSetting(accountSetting);

                        accountSetting = new ListItem();
                        accountSetting.setAccountId((int) newId);
                        accountSetting.setName("SITEURL");
                        accountSetting.setSubtitle(siteConfig.siteUrl);

                        dbh.insertAccountSetting(accountSetting);

                        accountSetting = new ListItem();
                        accountSetting.setAccountId((int) newId);
                        accountSetting.setName("PHRPERSONHASH");
                        accountSetting.setSubtitle(personHash);

                        dbh.insertAccountSetting(accountSetting);

                        accountSetting = new ListItem();
                        accountSetting.setAccountId((int) newId);
                        accountSetting.setName("NOTIFYURL");
                        accountSetting.setSubtitle(siteConfig.notificationPageUrl);

                        dbh.insertAccountSetting(accountSetting);

                        accountSetting = new ListItem();
                        accountSetting.setAccountId((int) newId);
                        accountSetting.setName("PNAME");
                        if (personName == null) {
                            accountSetting.setSubtitle("Person");
                        } else {
                            accountSetting.setSubtitle(personName);
                        }

                        dbh.insertAccountSetting(accountSetting);
                    } catch (Exception e) {
                        // failures while storing the settings are ignored
                    }

                    // The new account is loaded before this activity finishes. A PIN site then
                    // goes to PinEntryActivity in CHANGEPASSWORD mode, and any other site goes to
                    // GetStartedActivity with the new id.
                    AccountManager.getInstance().load((int) newId, WebRegisterActivity.this, true);
                    finish();
                    if (siteConfig.isPinEnabled) {
                        PinManager.getInstance().setMode(PinMode.CHANGEPASSWORD);
                        Intent intent = new Intent(WebRegisterActivity.this, PinEntryActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);


                    } else {
                        Intent intent = new Intent(WebRegisterActivity.this, GetStartedActivity.class);
                        intent.putExtra("newId", newId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } catch (MalformedURLException e) {
                } catch (UnsupportedEncodingException e) {
                }
                return true;
            } else {
                if (url.toLowerCase().contains("signin.aspx")) {
                    doNothing();
                } else {
                    doNothing();
                }
            }
            // Any URL other than the token URL is handled by BaseWebViewClient.
            return super.shouldOverrideUrlLoading(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new dialog is created only when none is showing, and it is not shown once the
            // activity is finishing. Unlike the dialog from loadRegisterUrl, the user can cancel
            // this one.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(WebRegisterActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.title_please_wait));
                progressDialog.setCancelable(true);
                if (!isFinishing()) progressDialog.show();
            }
            Log.d(TAG, "web page started " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            resourceLoading = false;
            pageFinished = true;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog.hide();
            }
            Log.d(TAG, "web page started " + url);
            super.onPageFinished(view, url);
        }

        public void onLoadResource(WebView view, String url) {
            // The flag is set before the early returns, so favicon and ADAJSUtility.asmx requests
            // still block state saving and only skip the dialog.
            resourceLoading = true;
            if (url.contains("favicon")) {
                return;
            }
            if (url.contains("ADAJSUtility.asmx")) {
                return;
            }
            if (!pageFinished && (progressDialog == null || !progressDialog.isShowing())) {
                progressDialog = new ProgressDialog(WebRegisterActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.title_please_wait));
                progressDialog.setCancelable(true);
                if (!isFinishing()) progressDialog.show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("instantPHR", "onReceivedError : " + description);
            // Any load error, whatever its code, shows a centered toast and then opens
            // NoNetworkActivity.
            resourceLoading = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
                progressDialog.dismiss();
            }

            Toast errorToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_check_network_stable), Toast.LENGTH_LONG);
            errorToast.setGravity(Gravity.CENTER, 0, 0);
            errorToast.show();
            Intent intent = new Intent(WebRegisterActivity.this, NoNetworkActivity.class);
            startActivity(intent);

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    private void doNothing() {
    }

    @Override
    public void onBackPressed() {
        doNothing();
        // When only a single pending account exists, the app is set back online before the screen
        // is left.
        if (AccountManager.getInstance().isSinglePending(this)) {
            AppConfig.setOnline(true);
        }
        // canGoBack is checked first, so goBackSkippingRedirects runs only when an earlier history
        // entry exists to read. When no step back is possible, a saved account state is restored
        // and MainActivity is reopened. Otherwise account selection opens if records exist, and
        // this activity finishes either way.
        if (!webView.canGoBack() || !goBackSkippingRedirects()) {

            if (AccountManager.getInstance().hasSavedState()) {
                finish();
                AccountManager.getInstance().load(AccountManager.getInstance().getSavedIndex(), this, false);
                AppConfig.setAccountInfo(AccountManager.getInstance().getSavedAccount());
                AccountManager.getInstance().setMenuXml(AccountManager.getInstance().getSavedMenuXml());
                AccountManager.getInstance().clearSavedState();
                Intent intent;
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("first", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                if (AccountManager.getInstance().hasAccounts(this)) {
                    Intent intent = new Intent(this, SelectAccountActivity.class);
                    finish();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        }
    }

    /**
     * Returns false when every earlier entry matches the current one, which leaves the caller to
     * exit the screen.
     */
    private boolean goBackSkippingRedirects() {

        WebBackForwardList webBackForwardList = webView.copyBackForwardList();

        String previousUrl = webBackForwardList.getItemAtIndex(
                webBackForwardList.getCurrentIndex() - 1).getUrl();

        if (previousUrl.toLowerCase().contains("signin.aspx")) {
            doNothing();
        } else {
            doNothing();
        }

        // i is the relative step passed to goBackOrForward and starts at one entry back. Example:
        // with history A, B, B, B and current index 3, the entry at index 2 matches B, so i moves
        // to -2 (still B) and then -3 (A), and the view goes back three entries to A. With history
        // B, B, the search runs past index 0, i ends at -2 and false is returned.
        int i = -1;
        //this works when going back from this page to another page on the same URI
        if (previousUrl.equalsIgnoreCase(webBackForwardList.getCurrentItem().getUrl())) {
            //this while loop goes to find a page that is different from the current URI, then sets i = that page
            while (previousUrl.equalsIgnoreCase(webBackForwardList.getCurrentItem().getUrl())) {
                //go further back in history. i is going to be either a negative int, representing the page inside the history
                // to go back to (like how goBack goes back N pages, goBackOrForward() goes back or forth N pages, based on N)
                i--;
                if ((webBackForwardList.getCurrentIndex() + i) > -1) {
                    previousUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + i).getUrl();
                } else {
                    break;
                }
            }
        } else {
            // When the plain URLs differ, original URLs are compared instead, so entries that came
            // from the same original address through a redirect are skipped too. If the previous
            // original URL differs, i stays at -1 for a normal one-step back.
            String previousOriginalUrl = webBackForwardList.getItemAtIndex(
                    webBackForwardList.getCurrentIndex() - 1).getOriginalUrl();
            while (previousOriginalUrl.equalsIgnoreCase(webBackForwardList.getCurrentItem().getOriginalUrl())) {
                i--;
                if ((webBackForwardList.getCurrentIndex() + i) > -1) {
                    previousOriginalUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + i).getOriginalUrl();
                } else {
                    break;
                }
            }
        }


        // The step is used only when the target index stays inside the history list.
        if ((webBackForwardList.getCurrentIndex() + i) > -1) {
            webView.goBackOrForward(i);
            return true;
        }
        return false;
    }
}
