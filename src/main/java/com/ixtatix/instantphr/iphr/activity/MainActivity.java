/*
 * Runs the app's main screen, which is one WebView that signs in to the account's site by posting
 * a token form to its login URL. Around it sits either a bottom navigation bar built from the
 * account's menu description or a side drawer, chosen by the account's mini-menu flag. When there
 * is no usable session, onCreate and onResume send the user to account selection, profile setup,
 * activation-code or PIN screens instead. The nested AppWebViewClient watches every page load: it
 * handles the custom scheme and the configured special URLs, keeps the BackStack history that
 * onBackPressed walks, and sets the action-bar margins. An application-wide session timer is
 * restarted on user interaction and on each page start, and an expired timer leads to PIN entry.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;
import com.ixtatix.instantphr.GRHSensorService;
import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.FCMMessagingService;
import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.activity.belnovel.RecentDevicesActivity;
import com.ixtatix.instantphr.iphr.activity.belnovel.BelnovelHomeActivity;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.ActionType;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.BaseWebViewClient;
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.iphr.database.MenuParser;
import com.ixtatix.instantphr.iphr.database.NetworkState;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.navigation.BackStack;
import com.ixtatix.instantphr.iphr.navigation.HistoryEntry;
import com.ixtatix.instantphr.iphr.security.PinManager;
import com.ixtatix.instantphr.iphr.security.PinMode;
import com.ixtatix.instantphr.iphr.security.SessionTimer;
import com.ixtatix.instantphr.iphr.webservice.WebServiceClient;
import com.ixtatix.instantphr.iphr.fragment.MenuFragment;
import com.ixtatix.instantphr.iphr.fragment.NotificationFragment;
import com.ixtatix.instantphr.iphr.fragment.reading.RecordTaskFragment;
import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.MenuItem2;
import com.ixtatix.instantphr.iphr.model.ReadingCallback;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;
import com.ixtatix.instantphr.iphr.model.Refreshable;
import com.ixtatix.instantphr.iphr.model.TreeNode;
import com.ixtatix.instantphr.soap.PatientRecord;
import com.ixtatix.instantphr.soap.RecordList;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.http.util.EncodingUtils;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Serves as the listener for the bottom navigation bar and receives the callbacks of the headless
 * record-task and notification fragments, so the results of their work come back into this
 * activity.
 */
public class MainActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener, Refreshable, ReadingCallback,
        RecordTaskFragment.TaskCallbacks, NotificationFragment.NotificationCallbacks {
    /**
     * Built from Class.toString, so the log tag carries the "class " prefix before the fully
     * qualified name.
     */
    public static final String TAG  = MainActivity.class.toString();
    /**
     * Static badge views, assigned only when onCreateOptionsMenu runs in drawer mode;
     * updateNotifyCount writes to notifyCountText.
     */
    private static ImageButton notifyButton;
    private static TextView notifyCountText;
    private static int notifyCount;
    /**
     * Set when the notification page finishes loading and consumed by the next onOpenUrl, which
     * then refreshes the notification fragment once.
     */
    private static boolean refreshPending;
    /**
     * The tags let the headless fragments be found after the activity is recreated, so the
     * existing instance is reused and a second copy is not added.
     */
    private static String SELECT_AC_TAG = "SELECT_AC_HEADLESS_FRAGMENT";
    private static String SELECT_RC_TAG = "SELECT_RC_HEADLESS_FRAGMENT";
    private WebView webView;

    /**
     * The navigation history that onPageFinished pushes to and onBackPressed pops. It is saved in
     * onSaveInstanceState under "stack" and restored in onRestoreInstanceState. When it is null,
     * Back exits the activity.
     */
    private BackStack history;
    private RecordTaskFragment recordFragment;
    private NotificationFragment accountFragment;

    private boolean receiverRegistered;
    private Intent sensorServiceIntent;
    private GRHSensorService sensorService;
    private ProgressDialog progressDialog;
    private SessionTimer sessionLock;
    private boolean loadingActionUrl = false;
    /**
     * Pending file-chooser results. The single-Uri callback and the array callback from
     * onShowFileChooser are both answered in onActivityResult under request code 1.
     */
    private ValueCallback<Uri> uploadCallback = null;
    private ValueCallback<Uri[]> uploadCallbacks = null;
    private ActionBarDrawerToggle drawerToggle;
    private String errorMessage = null;

    /**
     * Stays -1 until onDownloadStart enqueues a download; onDestroy uses it to tell whether the
     * two download receivers were registered and must be unregistered.
     */
    private long downloadId = -1L;
    protected FrameLayout webViewPlaceholder;
    private DrawerLayout drawerLayout;
    private RelativeLayout networkContainer;
    private String homeUrl;
    private Button retryButton;
    private BottomNavigationView bottomNavigation;
    public  TextView titleText;
    public String firstItemUrl;
    private View bottomNavBorder;
    private ImageView profileImage;

    public PatientRecord currentRecord;
    public MenuItem profileMenuItem;
    public MenuItem profileArrowMenuItem;
    public Menu optionsMenu;
    public RelativeLayout customActionBar;
    private View leftMargin;
    private View rightMargin;

    /**
     * The positive button starts the record task, reusing the fragment already attached under
     * SELECT_RC_TAG or adding a new one bound to this activity. The negative button only dismisses
     * the dialog.
     */
    DialogInterface.OnClickListener belnovelDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentManager fm = getSupportFragmentManager();
                    recordFragment = (RecordTaskFragment) fm.findFragmentByTag(SELECT_RC_TAG);
                    if (recordFragment == null) {
                        recordFragment = new RecordTaskFragment();
                        recordFragment.bindCallbacks(MainActivity.this);
                        fm.beginTransaction().add(recordFragment, SELECT_RC_TAG).commit();
                    }
                    recordFragment.start();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialogInterface.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this call comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= 19 && !AppFlags.isAuthEnabled) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Makes sure the configuration is loaded before getAccountInfo is read further down.
        AppConfig.ensureInitialized(this);

        Log.d(TAG, "MainActivity Started ");

        final ActionBar actionBar = getSupportActionBar();
        // The default custom title. In bottom-navigation mode it is replaced by the mainappbar
        // layout, and titleText is looked up again there.
        actionBar.setCustomView(R.layout.customtitle);
        actionBar.setDisplayShowCustomEnabled(true);
        titleText = (TextView) findViewById(R.id.customTitleText);

        // The service instance is created only to get its class for the Intent and for the running
        // check, so the service is started only when it is not already running.
        sensorService = new GRHSensorService(getBaseContext());
        sensorServiceIntent = new Intent(getBaseContext(), sensorService.getClass());
        if (!isServiceRunning(sensorService.getClass())) {
            startService(sensorServiceIntent);
        }

        // Registration tokens that are refreshed elsewhere arrive through a local broadcast with
        // the action "tokenReceiver" and are stored by saveRegistrationId.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
                new IntentFilter("tokenReceiver"));

        networkContainer = (RelativeLayout) findViewById(R.id.network_container);
        webViewPlaceholder = (FrameLayout) findViewById(R.id.webViewPlaceholder);
        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        bottomNavBorder = findViewById(R.id.bottom_navigation_top_border);
        profileImage = (ImageView)findViewById(R.id.profile_image);

        // Hides the bottom navigation while the soft keyboard is shown
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The first layout pass records the baseline gap between the root view and the
                // drawer (the system bars), and later gaps larger than it are taken to be the
                // keyboard. For example, with a baseline of 150px, a gap of 900px hides the bar;
                // when the gap falls back to 150px the bar returns, unless the activity is
                // offline.
                if(keyboardHeight == 0) {
                    keyboardHeight =drawerLayout.getRootView().getHeight() - drawerLayout.getHeight();
                }
                int heightDiff = drawerLayout.getRootView().getHeight() - drawerLayout.getHeight();

                if (keyboardHeight < heightDiff) {
                    bottomNavigation.setVisibility(View.GONE);
                } else {
                    if (!offline)
                        bottomNavigation.setVisibility(View.VISIBLE);
                }
            }
        });

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_back_purple);
        // The horizontal room the up arrow takes: the arrow bitmap's width plus 32dp of padding.
        // For a 48px bitmap at density 2 that is 48 + 64 = 112px. adjustMargins subtracts it so
        // the title does not shift when the arrow appears.
        iconAreaWidth = bmp.getWidth() + dpToPx(32);
        com.ixtatix.instantphr.soap.AppConfig appConfig = AppConfig.getAccountInfo();
        if (appConfig != null) {
            // Stays false (drawer mode) when no account configuration is loaded.
            bottomNavMode = appConfig.isMiniMenuEnabled;
        }
        if (bottomNavMode) {
            // Bottom-navigation mode hides the drawer's menu fragment, keeps the drawer locked
            // closed, and swaps in the custom action bar that holds the margin spacers.
            lockDrawer();
            actionBar.setCustomView(R.layout.mainappbar);
            actionBar.setDisplayShowCustomEnabled(true);
            titleText = (TextView) findViewById(R.id.txtActionBarTitle);
            customActionBar = (RelativeLayout) findViewById(R.id.custumactionbar);
            leftMargin = findViewById(R.id.left_margin);
            rightMargin = findViewById(R.id.right_margin);
            // View widths are zero until the first layout pass, which has not run during onCreate,
            // so availableWidth here is about the screen width minus 16dp.
            mainWidth = customActionBar.getWidth();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            availableWidth = (displaymetrics.widthPixels - mainWidth) - dpToPx(16);
            bottomNavigation.setOnNavigationItemSelectedListener(this);
            selectedMenuItem = R.id.navigation_item1;
            Menu menu = bottomNavigation.getMenu();
            // loadMenuItems returns null when there is no menu description or it cannot be parsed.
            // A logged-in user is then sent to account selection when accounts exist, and to
            // profile setup when none do.
            ArrayList<TreeNode> data = loadMenuItems();
            if (data == null) {
                AccountManager accountManager = AccountManager.getInstance();
                if (accountManager.isLoggedIn()) {
                    if (accountManager.hasAccounts(this)) {
                        finish();
                        Intent intent = new Intent(this, SelectAccountActivity.class);
                        intent.putExtra("FORCED", 1);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        finish();
                        Intent intent = new Intent(this, SetupProfileActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            } else {
                // Each node's relative page and icon paths are prefixed with the account's base
                // URL. The first page is kept as firstItemUrl.
                menuUrls = new ArrayList<String>();
                int index = 0;
                for (TreeNode item : data) {
                    final String title = item.label;
                    final String url = AccountManager.getInstance().getBaseUrl() + item.url;
                    if (index == 0) {
                        firstItemUrl = url;
                    }
                    final String iconUrl = AccountManager.getInstance().getBaseUrl() + item.imageUrl;
                    // Only the first five nodes are used, and index grows only inside this block,
                    // so any further nodes are skipped. Item 0 is the inflated navigation_item1;
                    // the others get ids 2 to 5 and order equal to their index, which matches the
                    // cases in onNavigationItemSelected and the positions in menuUrls.
                    if (index < 5) {
                        // the first item already exists in the inflated menu
                        if (index != 0) {
                            menu.add(0, index+1, index, title);
                        }
                        final MenuItem menuItem = menu.getItem(index);
                        menuUrls.add(url);
                        menuItem.setTitle(title);
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        // The generic wallpaper icon stays in place until Picasso delivers the
                        // remote icon, and remains if the load fails.
                        menuItem.setIcon(R.drawable.ic_wallpaper_black_24dp);

                        // Picasso keeps its targets only weakly, so each anonymous Target is held
                        // in pendingTargets until its success or failure callback removes it;
                        // without that it could be collected and the icon would never be set.
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                Log.d("DEBUG", "onBitmapLoaded");
                                final Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                                menuItem.setIcon(drawable);
                                pendingTargets.remove(this);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                Log.d("DEBUG", "onBitmapFailed");
                                pendingTargets.remove(this);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                Log.d("DEBUG", "onPrepareLoad");
                            }
                        };
                        pendingTargets.add(target);
                        Picasso.with(this).load(iconUrl).placeholder(R.drawable.ic_wallpaper_black_24dp).into(target);
                        index++;
                    }
                }
            }
            // Turns off shifting so all labels stay visible when the bar has four or five items.
            disableShiftMode(bottomNavigation);
        } else {
            // Drawer mode hides the bottom bar, and the ActionBarDrawerToggle ties the drawer to
            // the home button, whose icon is the launcher-menu drawable.
            setupNoBottomNav();
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer_old, R.string.drawer_open,
                    R.string.drawer_close);
            drawerLayout.setDrawerListener(drawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher_menu);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        }

        retryButton = (Button) findViewById(R.id.btnNetworkRetry);
        // When the network is still down, the retry button only shows a toast. Otherwise it sets
        // networkRetryPending so that the next finished page leaves offline mode, resets the
        // margins and the first tab, clears the history, and signs in again with the selected
        // record index, or 0 when none is selected.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConfig.isNetworkConnected(MainActivity.this)) {
                    Toast nonetwork = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.title_nonetwork), Toast.LENGTH_LONG);
                    nonetwork.setGravity(Gravity.CENTER, 0, 0);
                        nonetwork.show();
                } else {
                    networkRetryPending = true;
                    AppConfig.setConnectionState(NetworkState.NETWORK_RECOVERED);
                    adjustMargins(false);
                    if (bottomNavMode) {
                        checkNavItem(R.id.navigation_item1);
                    }
                    int recordIndex = AccountManager.getInstance().getSelectedIndex();
                    if (recordIndex == -1)
                        recordIndex = 0;
                    history.clear();
                    onLogin(ActionType.AUTOLOGIN, recordIndex, false);
                }
            }
        });

        AccountManager accountManager = AccountManager.getInstance();

        // Without a stored registration id the token screen is shown first, as long as the device
        // is online. The early return skips the rest of the setup, including
        // disablePermanentMenuKey.
        if (TextUtils.isEmpty(AppConfig.getRegId()) && AppConfig.isNetworkConnected(this)) {
            startActivity(new Intent(this, RegistrationTokenActivity.class));
            return;
        }
        // A launch through a link carries an activation code in its "code" query parameter, which
        // is handed to CodeInputActivity instead of loading the site.
        Uri uri = getIntent().getData();

        if (uri != null) {
            String activationCode = uri.getQueryParameter("code");
            Intent intent = new Intent(this, CodeInputActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("code", activationCode);
            startActivity(intent);
            return;
        }

        // homeUrl takes the account's tokenUrl; shouldOverrideUrlLoading matches page loads
        // against it to catch sign-in callbacks that carry a token.
        if (accountManager.isLoggedIn()) {
            initWebView();
            // A non-empty stored username names the record to open. Its index is looked up, the
            // username is cleared so later logins do not reuse it, and the login switches to that
            // record with the notification page as return URL.
            boolean isAuthOk = !AccountManager.getInstance().isUsernameEmpty();
            homeUrl = AppConfig.getAccountInfo().tokenUrl;
            FragmentManager fm = getSupportFragmentManager();
            accountFragment = (NotificationFragment) fm.findFragmentByTag(SELECT_AC_TAG);
            if (accountFragment == null) {
                accountFragment = new NotificationFragment(this);
                fm.beginTransaction().add(accountFragment, SELECT_AC_TAG).commit();
            }
            // Only a fresh start clears cookies and posts a new login. On recreation the WebView
            // state and the history come back through onRestoreInstanceState.
            if (savedInstanceState == null) {
                CookieSyncManager.createInstance(webView.getContext());
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
                if (isAuthOk) {
                    recordFragment = (RecordTaskFragment) fm.findFragmentByTag(SELECT_RC_TAG);
                    if (recordFragment == null) {
                        recordFragment = new RecordTaskFragment();
                        recordFragment.bindCallbacks(this);
                        fm.beginTransaction().add(recordFragment, SELECT_RC_TAG).commit();
                    }
                    int defaultRecord = AccountManager.getInstance().indexOfRecord(
                            AccountManager.getInstance().getUsername());
                    AccountManager.getInstance().setUsername("");
                    onLogin(ActionType.AUTOLOGINANDCHANGE, defaultRecord, true);
                    // In this branch the back stack is seeded with the site URL joined to the
                    // notification page path, while the plain auto-login branch starts with an
                    // empty stack.
                    history = new BackStack(AccountManager.getInstance().getSiteUrl()
                            + AppConfig.getAccountInfo().notificationPageUrl);
                } else {
                    onLogin(ActionType.AUTOLOGIN, 0, false);
                    history = new BackStack();
                }
            }
            if (accountManager.isLoggedIn()) {
                currentRecord = accountManager.getSelectedRecord();
            }
            registerRefreshReceiver();
            // In drawer mode the menu fragment fills the drawer from the stored menu.
            if (!bottomNavMode) {
                ((MenuFragment)getFragmentManager().findFragmentById(R.id.fragment)).loadMenu();
            }
            // Returning here means disablePermanentMenuKey runs only on the not-logged-in paths
            // that reach the end of onCreate.
            return;
        } else if (accountManager.hasAccounts(this)) {
            Intent intent = new Intent(this, SelectAccountActivity.class);
            intent.putExtra("FORCED", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, SetupProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

       disablePermanentMenuKey();
    }

    /**
     * Each touch or key press restarts the session timer, but only after sessionLock has been
     * assigned by onResume or initSession and while account configuration exists.
     */
    @Override
    public void onUserInteraction(){
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager.isLoggedIn() && sessionLock != null && AppConfig.getAccountInfo() != null) {
            initSession();
        }
    }

    /**
     * Fetches the application-wide timer, applies the account's auto-lock timeout in seconds,
     * registers this activity as its listener and starts it again. Calling it repeatedly just
     * restarts the countdown.
     */
    private void initSession(){
        sessionLock = ((PHRApplication) getApplication()).getSessionTimer();
        sessionLock.setTimeoutSeconds(AppConfig.getAccountInfo().autoLockTimeOutSeconds);
        sessionLock.setListener(this);
        sessionLock.start();
    }

    /**
     * Uses reflection to set ViewConfiguration's private static sHasPermanentMenuKey to false, so
     * the action bar shows an overflow button even on devices with a hardware menu key. If the
     * field is missing or inaccessible, the exception is printed and nothing changes.
     */
    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField(
                    "sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * State is saved only when a WebView exists, storing the back stack next to the WebView's own
     * history in the same bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            outState.putSerializable("stack", history);
            webView.saveState(outState);
        }
    }

    /**
     * Switches between the WebView and the network-retry panel. The message is kept in
     * errorMessage.
     */
    public void setOfflineMode(boolean isOffline, String message) {
        errorMessage = message;
        if (!isOffline) {
            networkContainer.setVisibility(View.GONE);
            if (bottomNavMode) {
                bottomNavigation.setVisibility(View.VISIBLE);
                bottomNavBorder.setVisibility(View.VISIBLE);
            }
            webViewPlaceholder.setVisibility(View.VISIBLE);
        } else {
            if (!bottomNavMode) {
                bottomNavigation.setVisibility(View.GONE);
                bottomNavBorder.setVisibility(View.INVISIBLE);
            }
            networkContainer.setVisibility(View.VISIBLE);
            webViewPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * The receiver is registered on the base context. A failure is logged and leaves
     * receiverRegistered false, which makes unregisterRefreshReceiver skip the unregister call.
     */
    public void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                "com.ixtatix.instantphr.refreshCount");
        try {
            getBaseContext().registerReceiver(refreshReceiver, intentFilter);
            receiverRegistered = true;
        } catch (Exception ex) {
            Log.d(TAG,
                    "Receiver already in use " + ex.getMessage());
        }
    }

    public void unregisterRefreshReceiver() {
        if (receiverRegistered) {
            getBaseContext().unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces whatever history onCreate built with the saved stack, keeping Back navigation
        // consistent after recreation.
        history = (BackStack) savedInstanceState.getSerializable("stack");
        if (savedInstanceState != null && webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * The notification fragment exists only to serve the drawer badge, so in bottom-navigation
     * mode this does nothing.
     */
    public void refreshAccountFragment() {
        if (accountFragment != null && !bottomNavMode) {
            accountFragment.startNotificationTask();
        }
    }

    /**
     * A count of -1 means the count is not known yet and leaves the badge as it is. Zero hides the
     * text, any other value is padded by formatCount, and invalidateOptionsMenu rebuilds the menu.
     */
    public void updateNotifyCount() {
        if (AccountManager.getInstance().getNotificationCount() == -1)
            return;

        notifyCount = AccountManager.getInstance().getNotificationCount();
        if (notifyCount == 0)
            notifyCountText.setVisibility(View.GONE);
        else
            notifyCountText.setText(formatCount(notifyCount));

        invalidateOptionsMenu();
    }

    /**
     * Creates and configures the WebView only once. Later calls, such as from
     * onConfigurationChanged, look up the placeholder again and re-add the same instance.
     */
    private void initWebView() {
        webViewPlaceholder = (FrameLayout) findViewById(R.id.webViewPlaceholder);
        if (webView == null) {
            webView = new WebView(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setDownloadListener(new DownloadListener() {

            @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    // Without storage permission the download is dropped; checkStoragePermission
                    // has already asked for it, so the user has to start the download again.
                    if (!checkStoragePermission())
                        return;

                    // The name is the text after "filename=" in Content-Disposition, or a guess
                    // from the URL and MIME type. Quotes and spaces are removed and File.getName
                    // keeps only the last path segment. For example, `attachment;
                    // filename="../report.pdf"` becomes `report.pdf`. An empty result, ".", or
                    // ".." cancels the download.
                    String fileName = contentDisposition != null && contentDisposition.contains("filename=")
                            ? contentDisposition.split("filename=")[1] : URLUtil.guessFileName(url, contentDisposition, mimetype);
                    fileName = fileName.replace("filename=", "");
                    fileName = fileName.replace("\"", "");
                    fileName = fileName.trim();
                    fileName = new File(fileName).getName();
                    if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                        dismissProgress();
                        return;
                    }

                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    // Files go into a folder named after the package at the root of external
                    // storage; mkdir creates that one level only if it is missing.
                    File path = new File(Environment.getExternalStorageDirectory(), getPackageName());

                    Uri downloadUri = Uri.parse(url);
                    // Only downloads from the signed-in site's host get the session token appended
                    // as an mToken query parameter.
                    if (isSiteHost(downloadUri))
                        downloadUri = Uri.parse(url + "&mToken=" + AccountManager.getInstance().getToken());
                    if (!path.exists()) {
                        path.mkdir();
                    }
                    DownloadManager.Request req = new DownloadManager.Request(downloadUri);
                    req.setDestinationUri(Uri.fromFile(new File(path, fileName)));
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                    req.setDescription(fileName).setTitle(fileName);
                    // The returned id is kept so onDestroy knows the completion and click
                    // receivers registered next are active.
                    downloadId = downloadManager.enqueue(req);
                    registerReceiver(downloadCompleteReceiver,
                            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    registerReceiver(downloadClickReceiver,
                            new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
                    dismissProgress();
                }
            });

            // Scripts, DOM storage, file and content access and pop-up windows are enabled for the
            // site's pages, while form data is neither saved nor kept from earlier sessions.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.clearFormData();
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setSaveFormData(false);
            webView.requestFocusFromTouch();
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setWebViewClient(new AppWebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isSiteHost(request.getOrigin()))
                                request.grant(request.getResources());
                            else
                                request.deny();
                        }
                    });
                }

                @Override
                public void onPermissionRequestCanceled(PermissionRequest request) {
                    Toast.makeText(MainActivity.this, "File chooser need permission to acess file",Toast.LENGTH_LONG).show();
                }

                @Override
                public boolean onShowFileChooser(WebView webView,
                                                 ValueCallback<Uri[]> filePathCallback,
                                                 WebChromeClient.FileChooserParams fileChooserParams) {
                    // A callback that is still open from an earlier chooser is answered with null
                    // first, so the page is not left waiting. If no app can handle the chooser
                    // intent, the callback is dropped and false tells the WebView no chooser was
                    // shown.
                    if (uploadCallbacks != null) {
                        uploadCallbacks.onReceiveValue(null);
                        uploadCallbacks = null;
                    }
                    uploadCallbacks = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();
                    try {
                        startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException ex) {
                        uploadCallbacks = null;
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean dialog,
                                              boolean userGesture, Message resultMsg) {
                    Log.d(TAG, "onCreateWindow");
                    // A new WebView is handed back through the transport message and sent to its
                    // target, which the WebView requires before true is returned for window.open
                    // and target=_blank requests.
                    WebView newWebView = new WebView(view.getContext());
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Window progress runs from 0 to 10000 and WebView progress from 0 to 100, so
                    // 50% becomes 5000.
                    MainActivity.this.setProgress(newProgress * 100);
                }
            });
        }
        // addView is called on every invocation, so callers that run it again have to remove the
        // WebView from the placeholder first, as onConfigurationChanged does.
        webViewPlaceholder.addView(webView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "OnStart...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag that another screen sets after a reading is submitted.
        if (AppFlags.readingSubmitted)
            AppFlags.readingSubmitted = false;
        Log.d(TAG, "Resuming..");
        // An exit started elsewhere finishes this activity as soon as it resumes.
        if (AppConfig.isExiting()) {
            finish();
            return;
        }
        // The first resume after the resume-ready flag is cleared only sets it back and skips the
        // account and session checks below.
        if (!AppConfig.isResumeReady()) {
            AppConfig.setResumeReady(true);
            return;
        }
        // If accounts exist but none is current, the user is forced to pick one.
        if (AccountManager.getInstance().hasAccounts(this)) {
            if (AccountManager.getInstance().getCurrentAccount() == null) {
                Intent intent = new Intent(this, SelectAccountActivity.class);
                finish();
                intent.putExtra("FORCED", 1);
                startActivity(intent);
                return;
            }
        }
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager.isLoggedIn()) {
            // An expired timer sends the user to PIN validation marked as timed out. The timer is
            // then stopped and cleared so the next session starts fresh.
            sessionLock = ((PHRApplication) getApplication()).getSessionTimer();
            if (sessionLock.isExpired()) {
                finish();
                PinManager.getInstance().setMode(PinMode.VALIDATIONMODE);
                Intent intent = new Intent(this, PinEntryActivity.class);
                intent.putExtra("timedout", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                sessionLock.stop();
                sessionLock.clear();
                return;
            }
            if (webView != null) {
                // Redraws the WebView two seconds after resuming.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.invalidate();
                    }
                }, 2000);
            }
            sessionLock.clear();
            refreshAccountFragment();
        }
        // Stays true only between onResume and onPause, so the account manager can tell whether
        // this screen is in the foreground.
        accountManager.setReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed and dropped on pause so it does not outlive the visible window;
        // showProgress creates a new one when needed.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
        Log.d(TAG, "OnPause..");
        AccountManager.getInstance().setReady(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterRefreshReceiver();
        // The download receivers are registered only in onDownloadStart, so they are unregistered
        // only when a download id has been stored.
        if (downloadId != -1) {
            unregisterReceiver(downloadCompleteReceiver);
            unregisterReceiver(downloadClickReceiver);
        }
        if (AccountManager.getInstance().hasAccounts(this)) {
            // When accounts exist and the messaging service is not running, it is started again,
            // but only below Android O, where background apps can still start services directly.
            if (!isServiceRunning(FCMMessagingService.class)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startService(new Intent(getBaseContext(), FCMMessagingService.class));
                }
            }
        }
        // The sensor service started in onCreate is stopped, the shared database helper is closed,
        // and the exit flag is reset so the next launch does not finish immediately.
        stopService(sensorServiceIntent);
        PhrDatabaseHelper.getInstance(getBaseContext()).close();
        AppConfig.setExiting(false);
    }

    /** Whether uri is on the signed-in site's host, the only one given its token and the device's resources. */
    private boolean isSiteHost(Uri uri) {
        return AppConfig.matchesHost(uri, AccountManager.getInstance().getSiteUrl(), AccountManager.getInstance().getLoginUrl());
    }

    /**
     * Compares the class names of running services with the given class. Since Android O,
     * getRunningServices reports only the caller's own services, which is enough for the app's own
     * services.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", "false");
        return false;
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart...");
        super.onRestart();
        // Restarting during an app exit, or after every account has been removed, finishes the
        // activity; both paths reset the exit flag.
        if (AppConfig.isExiting()) {
            finish();
            AppConfig.setExiting(false);
        }
        if (!AccountManager.getInstance().hasAccounts(this)) {
            finish();
            AppConfig.setExiting(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the web file chooser. The single-Uri callback gets the picked Uri only
        // on RESULT_OK, while the array callback gets parseResult, which turns a cancel into null.
        // The options menu is then rebuilt for the selected record and opened.
        if (requestCode == 1) {
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            }
            if (uploadCallbacks != null) {
                uploadCallbacks.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadCallbacks = null;
            }
            currentRecord = AccountManager.getInstance().getSelectedRecord();
            invalidateOptionsMenu();
            getSupportActionBar().openOptionsMenu();
        } else if (requestCode == 1023 && data != null) {
            AccountManager accountManager = AccountManager.getInstance();
            PatientRecord oldRecord = accountManager.getSelectedRecord();
            initSession();
            accountManager.selectRecord(data.getStringExtra("recordId"));
            currentRecord = accountManager.getSelectedRecord();
            lastGuid = null;
            if(!oldRecord.recordGuid.equalsIgnoreCase(currentRecord.recordGuid)) {
                history.clear();
                if (bottomNavMode) {
                    adjustMargins(false);
                    checkNavItem(R.id.navigation_item1);
                    postLogin(currentRecord.recordGuid);
                    invalidateOptionsMenu();
                    getSupportActionBar().openOptionsMenu();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The WebView is taken out of the placeholder before the configuration change and put back
        // by initWebView, so the same instance and its loaded page stay in use.
        if (webView!=null)
            webViewPlaceholder.removeView(webView);
        super.onConfigurationChanged(newConfig);
        if (!bottomNavMode)
            drawerToggle.onConfigurationChanged(newConfig);
        invalidateOptionsMenu();
        supportInvalidateOptionsMenu();
        initWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int recordIndex;
        // In drawer mode the toggle consumes taps on the home button first, and the record
        // switcher gets index 0. In bottom-navigation mode the switcher gets the index of the
        // selected record's GUID.
        if (!bottomNavMode) {
            if (drawerToggle.onOptionsItemSelected(item))
                return true;
            recordIndex = 0;
        } else {
            int defaultRecord = 0;
            AccountManager accountManager = AccountManager.getInstance();
            if (AccountManager.getInstance().isLoggedIn()) {
                currentRecord = accountManager.getSelectedRecord();
                defaultRecord = AccountManager.getInstance().indexOfRecord(currentRecord.recordGuid);
            }
            recordIndex = defaultRecord;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemId == R.id.refresh_cache) {
            if (AppConfig.getAccountInfo().refreshCacheUrl != null) {
                String encodedUrl = null;
                try {
                    encodedUrl = URLEncoder.encode(webView.getUrl(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                onOpenUrl(AppConfig.getAccountInfo().refreshCacheUrl + "?returnurl=" + encodedUrl, false);
            }
        } else if (itemId == R.id.action_exit) {
            // Exit stops and clears the timer, clears the account, finishes, and sets the exit
            // flag so other activities in the task also finish in onResume or onRestart.
            sessionLock.stop();
            sessionLock.clear();
            AccountManager.getInstance().clear();
            finish();
            AppConfig.setExiting(true);
        } else if (itemId == R.id.add_belnovel) {
            // When the data session is missing or not complete, a yes/no dialog handled by
            // belnovelDialogListener is shown instead of the home screen.
            if (AccountManager.getInstance().getDataSession() == null ||
                    AccountManager.getInstance().getDataSession().isComplete() != true) {
                new AlertDialog.Builder(this).setMessage(
                    getApplication().getApplicationContext().getResources().getString(R.string.complete_belnovel_test_account))
                    .setPositiveButton(
                    getApplication().getApplicationContext().getResources().getString(R.string.dialog_yes), belnovelDialogListener)
                    .setNegativeButton(getResources().getString(R.string.dialog_no),
                            belnovelDialogListener).show();
            } else {
                Intent intent = new Intent(this, BelnovelHomeActivity.class);
                startActivity(intent);
            }
        }  else if (itemId == R.id.profile_image) {
                // The profile picture and its arrow both open the record switcher for result code
                // 1023, but only while online.
                if (AppConfig.isNetworkConnected(this)) {
                    Intent intent = new Intent(this, RecordSwitcherActivity.class);
                    intent.putExtra("recordIndex", recordIndex);
                    startActivityForResult(intent, 1023);
                } else {
                    showNetworkToast();
                }
        } else if (itemId == R.id.profile_image_arrow) {
                if (AppConfig.isNetworkConnected(this)) {
                    Intent intent = new Intent(this, RecordSwitcherActivity.class);
                    intent.putExtra("recordIndex", recordIndex);
                    startActivityForResult(intent, 1023);
                } else {
                    showNetworkToast();
                }
        }else if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (!AppFlags.isAuthEnabled && itemId == R.id.mnuViewLog) {
            startActivity(new Intent(this, ViewLogCatActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a long, centred toast asking the user to check the connection.
     */
    private void showNetworkToast() {
        Toast nonetwork = Toast.makeText(getApplicationContext(),
            getApplicationContext().getResources().getString(R.string.title_check_network_connection), Toast.LENGTH_LONG);
        nonetwork.setGravity(Gravity.CENTER, 0, 0);
        nonetwork.show();
    }

    @Override
    public void onBackPressed() {
        // A missing history is treated as leaving the app: the timer is stopped and cleared, the
        // account is cleared and the activity finishes.
        if (history == null) {
            sessionLock.stop();
            sessionLock.clear();
            AccountManager.getInstance().clear();
            finish();
            return;
        }
        // With two or more entries the top one is popped; when one or none remain, the title
        // margins go back to the root layout. setNavigatingBack tells onPageFinished not to push
        // the page this load produces.
        if (!history.hasSingleEntry() && !history.isEmpty()) {
            HistoryEntry entry = history.pop();
            if (history.hasSingleEntry() || history.isEmpty()) {
                adjustMargins(false);
            }
            Log.d(TAG, "Popped" + entry.getUrl());
            AppConfig.setNavigatingBack(true);
            // An entry marked visible uses the WebView's own history, and any other entry has its
            // URL loaded again.
            if (entry.isVisible()) {
                webView.goBack();
            } else {
                webView.loadUrl(entry.getUrl());
            }
            // The drawer menu or the bottom bar is moved to the entry's position so the selection
            // matches the page shown.
            if(!bottomNavMode) {
                MenuFragment menu = (MenuFragment)getFragmentManager().findFragmentById(R.id.fragment);
                menu.navigateTo(entry);
            } else {
                checkNavItem(entry.getPosition());
            }
        } else {
            // At the root page, Back asks whether to exit, and exitDialogListener handles the
            // answer.
            adjustMargins(false);
            if (!bottomNavMode)
                drawerLayout.closeDrawers();
            new AlertDialog.Builder(this).setMessage(
                getApplication().getApplicationContext().getResources().getString(R.string.confirm_exit_text))
                .setPositiveButton(
                    getApplication().getApplicationContext().getResources().getString(R.string.dialog_yes_left),
                    exitDialogListener).setCancelable(true)
                    .setNegativeButton(
                        getApplication().getApplicationContext().getResources().getString(R.string.dialog_no_right),
                        exitDialogListener).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Bottom-navigation mode inflates the compact menu with a 16dp spacer and the profile
        // items, keeps the Menu for later rebuilds, and draws the record's picture. onPageFinished
        // and RecordSyncTask clear the menu and call this method directly to rebuild it.
        if (bottomNavMode) {
            getMenuInflater().inflate(R.menu.main_mini_menu, menu);
            final View v = new View(getApplicationContext());
            v.setLayoutParams(new ViewGroup.LayoutParams(dpToPx(16), ViewGroup.LayoutParams.MATCH_PARENT));
            menu.findItem(R.id.space).setActionView(v);
            profileMenuItem = menu.findItem(R.id.profile_image);
            profileArrowMenuItem = menu.findItem(R.id.profile_image_arrow);
            optionsMenu = menu;
            updateProfileIcon();
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
            // Drawer mode puts the notification badge layout on the badge item; tapping it opens
            // the notification page when one is configured.
            final MenuItem item = menu.findItem(R.id.badge);
            if (item != null) {
                MenuItemCompat.setActionView(item, R.layout.notifybadge);
                View notifybadgecount = MenuItemCompat.getActionView(item);

                notifyButton = (ImageButton) notifybadgecount
                        .findViewById(R.id.notify_count);
                notifyButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (AppConfig.getAccountInfo().notificationPageUrl != null) {
                            onOpenUrl(AccountManager.getInstance().getSiteUrl()
                                    + AppConfig.getAccountInfo().notificationPageUrl, true);
                        }
                    }
                });
                notifyCountText = (TextView) notifybadgecount
                        .findViewById(R.id.actionbar_notification_textview);
                notifyCount = AccountManager.getInstance().getNotificationCount();
                if (notifyCount == 0)
                    notifyCountText.setVisibility(View.GONE);
                else
                    notifyCountText.setText(formatCount(notifyCount));
            }
            MenuItem refreshCache = menu.findItem(R.id.refresh_cache);
            if (refreshCache != null) {
                // The refresh-cache item is shown and enabled only when the account configuration
                // gives a refresh URL.
                Boolean visible = AppConfig.getAccountInfo() != null && AppConfig.getAccountInfo().refreshCacheUrl != null;
                refreshCache.setEnabled(visible);
                refreshCache.setVisible(visible);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The record's image is decoded into a circular drawable whose corner radius is half its
     * larger side, so a 96x80 bitmap gets a radius of 48. iconsWidth records how much room the
     * profile icon and its arrow take.
     */
    private void updateProfileIcon() {
        if (optionsMenu != null)
            profileMenuItem = optionsMenu.findItem(R.id.profile_image);

        if (profileMenuItem != null) {
            Boolean visible = AppConfig.getAccountInfo() != null && AccountManager.getInstance().isLoggedIn();
            if (currentRecord != null) {
                final Bitmap bitmap = ImageDecoder.decodeBitmap(currentRecord.recordImage);
                RoundedBitmapDrawable roundedDrawable =
                    RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                roundedDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                profileMenuItem.setIcon(roundedDrawable);
                iconsWidth = profileMenuItem.getIcon().getIntrinsicWidth() + profileArrowMenuItem.getIcon().getIntrinsicWidth();
            }
        }
    }

    /**
     * Single digits are padded with a space on both sides, so 7 gives " 7 " and 12 gives "12",
     * keeping the badge about the same width.
     */
    protected String formatCount(int count) {
        if (count < 10)
            return String.format(" %d ", count);
        else
            return String.format("%d", count);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synchronising after the restore in onCreate makes the drawer indicator match whether the
        // drawer is open.
        if (!bottomNavMode)
            drawerToggle.syncState();
    }

    /**
     * Builds the sign-in form: session token, mobile id, the device model encoded as ISO-8859-1,
     * pt=2, registration id and language tag. CHANGERECORD adds mode=2 and AUTOLOGINANDCHANGE adds
     * mode=4, each with the GUID of the record at recordIndex, which has to be a valid index into
     * the record list. A notification login also adds the notification page as retUrl.
     */
    @Override
    public void onLogin(ActionType action, int recordIndex, boolean notification) {
        AccountManager accountManager = AccountManager.getInstance();
        Locale currentLocale = getResources().getConfiguration().locale;
        String postData = null;
        try {
            Log.d(TAG, "Posting authtoken");
            postData = "authToken="
                    + accountManager.getToken()
                    + "&mid="
                    + AppConfig.getMobileId()
                    + "&d="
                    + URLEncoder.encode(Build.MODEL,
                    "ISO-8859-1")
                    + "&pt=2&st="
                    + AppConfig.getRegId()
                    + "&langid="
                    + ImageDecoder.localeTag(currentLocale);
            if (action == ActionType.CHANGERECORD) {
                postData += "&mode=2&id="
                        + AccountManager.getInstance().getRecords()
                        .get(recordIndex).recordGuid;
                if (!bottomNavMode)
                    drawerLayout.closeDrawers();
            }
            if (action == ActionType.AUTOLOGINANDCHANGE) {
                postData += "&mode=4&id="
                        + AccountManager.getInstance().getRecords()
                        .get(recordIndex).recordGuid;
            }
            if (notification)
                postData += "&retUrl=" + AppConfig.getAccountInfo().notificationPageUrl;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The WebView's history is cleared so the pages from before the login cannot be reached
        // with goBack. A record change also starts a new back stack.
        webView.clearHistory();
        if (action == ActionType.CHANGERECORD)
            history = new BackStack();

        webView.postUrl(accountManager.getLoginUrl(),
                EncodingUtils.getBytes(postData, "BASE64"));
    }

    /**
     * In bottom-navigation mode the history is cleared, so the page of the chosen tab becomes the
     * new root that onPageFinished records as home. In drawer mode the drawer is closed instead.
     */
    @Override
    public void onOpenUrl(String url, boolean notification) {
        adjustMargins(false);
        webView.loadUrl(url);
        if (!bottomNavMode)
            drawerLayout.closeDrawers();
        else
            history.clear();
        if (refreshPending) {
            refreshPending = false;
            refreshAccountFragment();
        }
    }

    /**
     * Reuses the record-task fragment already attached under its tag when there is one. The record
     * index is set before start, so the task works on the chosen record.
     */
    @Override
    public void onSwitchRecord(int i) {
        FragmentManager fm = getSupportFragmentManager();
        recordFragment = (RecordTaskFragment) fm.findFragmentByTag(SELECT_RC_TAG);
        if (recordFragment == null) {
            recordFragment = new RecordTaskFragment();
            recordFragment.bindCallbacks(this);
            recordFragment.setRecordIndex(i);
            fm.beginTransaction().add(recordFragment, SELECT_RC_TAG).commit();
        } else {
            recordFragment.setRecordIndex(i);
        }
        recordFragment.start();
    }

    /**
     * The count argument is ignored. In drawer mode the notification task is simply run again, and
     * in bottom-navigation mode nothing happens.
     */
    @Override
    public void onRefreshNotificationCount(int i) {
        if (!bottomNavMode) {
            accountFragment.startNotificationTask();
        }
    }

    @Override
    public void onTaskProgress(int i) {
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskCancelled() {
    }

    /**
     * Only a successful task updates the badge count.
     */
    @Override
    public void onTaskResult(Boolean aBoolean) {
        if (aBoolean) {
            updateNotifyCount();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens the system list of downloads.
     */
    public void viewLog(View view) {
        startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
    }

    /**
     * Opens the system downloads screen whenever a download-complete broadcast arrives while the
     * receiver is registered.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(
                    DownloadManager.ACTION_VIEW_DOWNLOADS));
        }
    };

    BroadcastReceiver downloadClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * The WebView client that ties page loads back to the activity's history, progress dialog,
     * session timer and record state.
     */
    private class AppWebViewClient extends BaseWebViewClient {


        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Profile-image requests carry the Guid of the record the page shows. The first Guid
            // is remembered; a later, different Guid means the site switched records, so the
            // record list is synced in the background. For example, with lastGuid null, Guid=A is
            // stored; a later Guid=B starts a sync and stores B. The request itself is passed on
            // unchanged.
            if (request.getUrl().toString().toLowerCase().contains(personalImagePath.toLowerCase())) {
                Uri url = Uri.parse(request.getUrl().toString());
                String guid = url.getQueryParameter("Guid");
                if (lastGuid == null || lastGuid.equals(guid)) {
                    lastGuid = guid;
                } else {
                    syncRecord(currentRecord.recordGuid);
                    lastGuid = guid;
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The version check limits this overload to devices below API 21, keeping it from
            // repeating the request-overload's tracking on newer devices.
            if (Build.VERSION.SDK_INT < 21 && url.toLowerCase().contains(personalImagePath.toLowerCase())) {
                Uri _url = Uri.parse(url);
                String guid = _url.getQueryParameter("Guid");
                if (lastGuid == null || lastGuid.equals(guid)) {
                    lastGuid = guid;
                } else {
                    syncRecord(currentRecord.recordGuid);
                    lastGuid = guid;
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading :" + url);
            Uri uri = Uri.parse(url);
            // Links with the instantphr scheme are commands, not pages: "startloading" shows the
            // progress dialog if none is showing and "stoploading" dismisses it. They are always
            // consumed.
            if (uri.getScheme().equalsIgnoreCase("instantphr")) {
                String schemeSpecificPart = uri.getSchemeSpecificPart();
                if (schemeSpecificPart.equalsIgnoreCase("startloading")){
                    if (progressDialog == null
                            || !progressDialog.isShowing())
                        showProgress();
                } else if (schemeSpecificPart.equalsIgnoreCase("stoploading")){
                    dismissProgress();
                }
                return true;
            } else if (AppConfig.matchesUrl(url, AppConfig.getAccountInfo().deAuthUrl)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        MainActivity.this);
                builder.setMessage(getResources().getString(R.string.text_deauth_device))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                PhrDatabaseHelper db = PhrDatabaseHelper.getInstance(MainActivity.this);
                                db.deleteAccount(AccountManager.getInstance().getAccountId());
                                if (db.getAccounts().size() > 0) {
                                    Intent intent = new Intent(MainActivity.this,
                                        SelectAccountActivity.class);
                                    intent.putExtra("FORCED", 1);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(MainActivity.this, CodeInputActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            } else if (AppConfig.matchesUrl(url, AppConfig.getAccountInfo().signoutUrl)) {
                PhrDatabaseHelper db = PhrDatabaseHelper.getInstance(getApplicationContext());
                ListItem item = db.getAccountSetting(AccountManager.getInstance()
                        .getAccountId(), "PNAME");

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(
                                getApplicationContext().getString(
                                        R.string.title_dialog_confirm_delete))
                        .setMessage(String.format(getApplicationContext().getString(
                                        R.string.signout_dialog_confirm_text), item.getSubtitle()))
                        .setPositiveButton(
                                getApplicationContext().getString(
                                        R.string.dialog_yes),
                                new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PhrDatabaseHelper db = PhrDatabaseHelper.getInstance(MainActivity.this);
                                            ReadingDetails details = AccountManager.getInstance().getCurrentAccount();
                                            db.deleteAccount(details.getSequence());
                                            db.deleteAccountSettingsForSite(details.getSequence());
                                            int recordsCount = db.getAccountsWithProjectName().size();
                                            NotificationManager notificationManager = (NotificationManager) getApplication()
                                                 .getSystemService(Context.NOTIFICATION_SERVICE);
                                            notificationManager.cancel(details.getSequence());
                                            if (recordsCount == 0) {
                                                AccountManager.getInstance().clear();
                                                finish();
                                                Intent intent = new Intent(MainActivity.this, SetupProfileActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            } else {
                                                AccountManager.getInstance().clear();
                                                ((PHRApplication) getApplication()).getSessionTimer().stop();
                                                ((PHRApplication) getApplication()).getSessionTimer().clear();
                                                Intent intent = new Intent(MainActivity.this, SelectAccountActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                finish();
                                                startActivity(intent);
                                            }
                                        }
                                })
                        .setNeutralButton(
                                getApplicationContext().getString(
                                        R.string.dialog_no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                }).create().show();
                return true;
            } else  if (AppConfig.matchesUrl(url, "/m/pages/mlogin.aspx")) {
                try {
                    onLogin(ActionType.AUTOLOGIN, 0, true);
                } catch (Exception ex) {

                }
                return false;
            } else if (AppConfig.matchesUrl(url, homeUrl)) {
                try {
                    URL singinParams = new URL(url);
                    Log.d(TAG, "Path :" + singinParams.getPath());
                    Map<String, String> params = ImageDecoder.parseQuery(singinParams);
                    String token = params.get("authToken");
                    String projectName = params.get("pname");
                    if (AccountManager.getInstance().isTokenMatch(MainActivity.this, token)) {
                        onLogin(ActionType.AUTOLOGIN, 0, false);
                        return true;
                    } else if (!AccountManager.getInstance().hasToken(MainActivity.this, token)) {
                        Toast.makeText(
                                MainActivity.this,
                                getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.text_account_login_again),
                                Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(MainActivity.this,
                                SelectAccountActivity.class);
                        intent.putExtra("FORCED", 1);
                        startActivity(intent);
                    }
                } catch (MalformedURLException | UnsupportedEncodingException e) {

                }
                return true;
            } else if (AppConfig.matchesUrl(url, AppConfig.getAccountInfo().vitalSnapUrl)) {
                Intent intent = new Intent(MainActivity.this,
                        RecentDevicesActivity.class);
                intent.putExtra("isBLE", false);
                startActivity(intent);
                return true;
            } else if (AppConfig.matchesUrl(url, AppConfig.getAccountInfo().blueToothUrl)) {
                Intent intent = new Intent(MainActivity.this,
                        RecentDevicesActivity.class);
                intent.putExtra("isBLE", true);
                startActivity(intent);
                return true;
            } else if (AppConfig.getAccountInfo().sessionExpiredUrl != null &&
                    AppConfig.matchesUrl(url, AppConfig.getAccountInfo().sessionExpiredUrl)) {
                navigateHomeAfterLoad = true;
                onLogin(ActionType.AUTOLOGIN, 0, false);
                return true;
            } else if (AppConfig.getAccountInfo().hvRedirectUrl != null &&
                    AppConfig.matchesUrl(url, AppConfig.getAccountInfo().hvRedirectUrl) && loadingActionUrl) {
                Toast.makeText(getApplicationContext(), "Loading Action Url", Toast.LENGTH_SHORT).show();
            }
            // Configured URLs are checked in order and the first match wins. Anything unmatched,
            // including the redirect URL after its toast, falls through to the base client.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "web page finished " + url);
            Log.d(TAG, history.dumpStack());
            // Pages listed as auth-required shell pages are pushed unless the load comes from
            // Back, and a sign-in page on top of the stack is dropped first so Back cannot return
            // to it.
            if (isMenuUrl(url)) {
                HistoryEntry current = new HistoryEntry();
                if (history.getCurrentUrl().contains("signin.aspx"))
                    history.pop();

                if (AppConfig.isNavigatingBack()) {
                    AppConfig.setNavigatingBack(false);
                } else {
                    current.setUrl(url);
                    history.push(current);
                }

            } else if(history.isEmpty()) {
                 HistoryEntry current = new HistoryEntry();
                 current.setUrl(url);
                if (bottomNavMode)
                    current.setPosition(selectedMenuItem);
                 history.push(current);
                 history.setHomeUrl(url);
                 adjustMargins(false);
            } else if(history.isHomeUrl(url)) {
                history.clear();
                HistoryEntry current = new HistoryEntry();
                current.setUrl(url);
                if (bottomNavMode)
                    current.setPosition(selectedMenuItem);
                if (AppConfig.isNavigatingBack())  AppConfig.setNavigatingBack(false);
                history.push(current);
                history.setHomeUrl(url);
                adjustMargins(false);
            }else if(history.hasSingleEntry() && !history.isHomeUrl(url)) {
                HistoryEntry current = new HistoryEntry();
                current.setItems(null);
                current.setDirty(true);
                current.setUrl(url);
                if (bottomNavMode)
                    current.setPosition(selectedMenuItem);
                history.push(current);
                adjustMargins(true);
            } else {
                // Deeper pages are pushed unless the load comes from Back or repeats the current
                // URL, which avoids duplicate entries on reloads.
                if (AppConfig.isNavigatingBack())
                    AppConfig.setNavigatingBack(false);
                else if (!history.isCurrentUrl(url)) {
                    HistoryEntry current = new HistoryEntry();
                    current.setUrl(url);
                    if (bottomNavMode)
                        current.setPosition(selectedMenuItem);
                    history.push(current);
                    adjustMargins(true);
                }
            }
            // Hides the progress dialog once the page has loaded, unless the activity is
            // finishing.
            if (!isFinishing() && progressDialog != null
                    && progressDialog.isShowing())
                progressDialog.cancel();

            // Resyncs the record list when the finished page's target parameter reports a record
            // change or a successful app sign-in.
            if (hasRecordChanged(url)) {
                syncRecord(currentRecord.recordGuid);
            }

            // Finishing the notification page marks a refresh as pending, rebuilds the options
            // menu for the selected record, and refreshes the notification fragment.
            if (AppConfig.matchesUrl(url,
                    AppConfig.getAccountInfo().siteUrl +
                            AppConfig.getAccountInfo().notificationPageUrl)) {
                refreshPending = true;
                if (optionsMenu != null) {
                    optionsMenu.clear();
                    AccountManager accountManager = AccountManager.getInstance();
                    currentRecord = accountManager.getSelectedRecord();
                    onCreateOptionsMenu(optionsMenu);
                }
                refreshAccountFragment();
            }
            // The first page to finish after a retry leaves offline mode.
            if (networkRetryPending) {
                setOfflineMode(false, null);
                networkRetryPending = false;
                offline = false;
            }
            // The action-bar title follows the page title, or shows "No Network" while offline.
            if (titleText != null && view.getTitle() != null) {
                if (!offline) {
                    titleText.setText(view.getTitle());
                } else {
                    titleText.setText("No Network");
                }
            }
            if (navigateHomeAfterLoad) {
                history.clear();
                adjustMargins(false);
                checkNavItem(R.id.navigation_item1);
                navigateHomeAfterLoad = false;
            }
            Log.d(TAG, "web page finished " + url);
            super.onPageFinished(view, url);
            Log.d(TAG, history.dumpStack());
        }

        /**
         * Returns true when the target query parameter equals SelectedRecordChanged or
         * AppAuthSuccess, ignoring case; a missing parameter gives false.
         */
        private boolean hasRecordChanged(String url) {
            Log.d(TAG, "hasRecordChanged " + url );
            String recordChanged = Uri.parse(url).getQueryParameter("target");
            if (recordChanged != null && recordChanged.equalsIgnoreCase("SelectedRecordChanged")) {
                return true;
            }
            String success = Uri.parse(url).getQueryParameter("target");
            Log.d(TAG, "SuccessValue" + success );
            if (success != null && success.equalsIgnoreCase("AppAuthSuccess")) {
                Log.d(TAG, "Success Changed" + success );
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress dialog is shown for every page start unless one is already showing or
            // the activity is finishing. Restarting the session timer here counts browsing as
            // activity.
            if (!isFinishing()) {
                if (progressDialog == null
                        || !progressDialog.isShowing())
                    showProgress();
            }
            Log.d(TAG, "web page started " + url);
            initSession();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            dismissProgress();
            Log.d(MainActivity.TAG, "onReceivedError : "+ description);
            // With no connectivity, or when the connection or host lookup fails, the offline panel
            // is shown with the failing URL, unless an exit is in progress, in which case the
            // activity finishes. Any other error is only shown in a centred toast.
            if (!AppConfig.isNetworkConnected(MainActivity.this)) {
                showNetworkToast();
                offline = true;
                if (!AppConfig.isExiting()) {
                    setOfflineMode(true, failingUrl);
                } else {
                    AppConfig.setExiting(false);
                    finish();
                }
            } else {
                if (errorCode != ERROR_HOST_LOOKUP
                        && errorCode != ERROR_CONNECT) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            description, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    if (!AppConfig.isExiting()) {
                        offline = true;
                        setOfflineMode(true, failingUrl);
                    } else {
                        AppConfig.setExiting(false);
                        finish();
                    }
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Each call starts a new background task; nothing prevents several syncs from running at
         * the same time.
         */
        private void syncRecord(String recordId) {
            RecordSyncTask task = new RecordSyncTask();
            task.execute(recordId);
        }

        /**
         * Fetches the account's authorized records with the session token, replaces the stored
         * list and selects recordId. The drawer's profile view is refreshed on the UI thread, any
         * error is only logged, and onPostExecute, which runs on the UI thread, rebuilds the
         * options menu for the selected record.
         */
        private class RecordSyncTask extends AsyncTask<String,Void,Void> {
            @Override
            protected Void doInBackground(String... params) {
                try {
                    WebServiceClient client = new WebServiceClient(AccountManager.getInstance().getServiceUrl());
                    String recordId = params[0];
                    RecordList records = client.getAuthorizedRecords(AccountManager.getInstance().getToken());
                    if ( records != null) {
                        AccountManager.getInstance().setRecordListAndSelect(records, recordId);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!bottomNavMode) {
                                MenuFragment menu = (MenuFragment) getFragmentManager().
                                        findFragmentById(R.id.fragment);
                                menu.refreshProfile();
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.d(TAG, "Error " + ex.getLocalizedMessage());
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (optionsMenu != null) {
                    optionsMenu.clear();
                    AccountManager accountManager = AccountManager.getInstance();
                    currentRecord = accountManager.getSelectedRecord();
                    onCreateOptionsMenu(optionsMenu);
                }
            }
        }

    }

    /**
     * Compared ignoring case as a substring of each requested URL to spot profile-image requests.
     */
    public String personalImagePath = "/GetPersonalImage.aspx";
    /**
     * The Guid of the last profile-image request, or null until one is seen or after a record
     * switch resets it.
     */
    public String lastGuid = null;

    /**
     * Filled in onCreate in tab order, so position 0 belongs to navigation_item1 and positions 1
     * to 4 to item ids 2 to 5.
     */
    ArrayList<String> menuUrls = new ArrayList<String>();
    final Set<Target> pendingTargets = new HashSet<Target>();

    /**
     * Either navigation_item1 or one of the numeric ids 2 to 5. Each history entry records it so
     * Back can move the bar to the right tab.
     */
    public int selectedMenuItem = R.id.navigation_item1;
    public int iconAreaWidth = 0;
    public int iconsWidth = 0;
    public int reserveCount = 0;
    public int reserveFlag = 0;
    /**
     * Set by the retry button and cleared by the next finished page, which also clears offline.
     */
    public boolean networkRetryPending = false;
    /**
     * Read by the keyboard listener, which keeps the bar hidden while this is true, and by
     * onPageFinished for the title.
     */
    public boolean offline = false;
    public boolean navigateHomeAfterLoad = false;
    public int mainWidth = 0;
    public int availableWidth = 0;
    /**
     * The baseline gap between the root view and the drawer, measured on the first layout; it
     * stays 0 until then.
     */
    public int keyboardHeight = 0;

    /**
     * On the refresh-count broadcast registered by registerRefreshReceiver, the notification
     * fragment is refreshed.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Received in test case!");
            refreshAccountFragment();
        }
    };

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // While online, the tapped item is marked checked and its page opened from menuUrls by
        // position. Offline, the previous item is checked again, a toast is shown, and no page is
        // loaded.
        if (AppConfig.isNetworkConnected(this)) {
            selectedMenuItem = item.getItemId();
            checkNavItem(selectedMenuItem);
            switch (selectedMenuItem) {
                case R.id.navigation_item1:
                    onOpenUrl(menuUrls.get(0), false);
                    break;
                case 2:
                    onOpenUrl(menuUrls.get(1), false);
                    break;
                case 3:
                    onOpenUrl(menuUrls.get(2), false);
                    break;
                case 4:
                    onOpenUrl(menuUrls.get(3), false);
                    break;
                case 5:
                    onOpenUrl(menuUrls.get(4), false);
                    break;
            }
        } else {
            checkNavItem(selectedMenuItem);
            showNetworkToast();
        }
        return true;
    }

    /**
     * Returns true when the URL contains any configured auth-required shell page, ignoring case.
     * It returns false when there is no configuration or the list is empty.
     */
    private boolean isMenuUrl(String url) {
        boolean value = false;
        com.ixtatix.instantphr.soap.AppConfig config = AppConfig.getAccountInfo();
        Vector<SoapPrimitive> pages = null;
        if (config != null)
            pages = config.authRequiredShellPages;
        if (pages == null || pages.size() == 0)
            return value;
        for (int i=0; i<pages.size(); i++) {
            String page = pages.get(i).toString();
            if (url.toLowerCase().contains(page.toLowerCase())) {
                value = true;
            }
        }
        return value;
    }

    /**
     * The service flag chooses between a bare small spinner dialog that cannot be cancelled and a
     * standard "please wait" dialog.
     */
    private void showProgress() {
        if (AppFlags.isServiceEnabled) {
            progressDialog = new ProgressDialog(
                    this, R.style.MyDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog
                    .setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.show();
        } else {
            progressDialog = ProgressDialog
                    .show(MainActivity.this,
                            "",
                            getApplicationContext()
                                    .getResources()
                                    .getString(R.string.title_please_wait));
            progressDialog.show();
        }
    }

    /**
     * From API 23 storage access is a runtime permission: when it is missing, a request is made
     * and false is returned. The result goes to onRequestPermissionsResult, so reusing request
     * code 1 does not reach the file-chooser branch of onActivityResult. Older versions grant it
     * at install time.
     */
    public  boolean checkStoragePermission() {
        if(Build.VERSION.SDK_INT >= 23) {
            // If you do not have permission, request it
            if (checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {
                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    /**
     * Records id as the selection and checks exactly the item with that id, unchecking all others.
     */
    private void checkNavItem(int id) {
        Menu menu = bottomNavigation.getMenu();
        selectedMenuItem = id;
        for (int i = 0, size = menu.size(); i < size; i++) {
            MenuItem item = menu.getItem(i);
            item.setChecked(item.getItemId() == id);
        }
    }

    /**
     * Uses reflection to set the support library's private mShiftingMode field to false, then
     * turns off shifting on each item view and refreshes its checked state. If the field or access
     * is missing, the bar simply keeps shifting.
     */
    private void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShifting(false);
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        }
    }

    /**
     * Parses the stored menu description and returns the children of its first root node as the
     * tab list. An empty description gives null, and so does any parse error or missing root,
     * which is caught and logged.
     */
    private ArrayList<TreeNode> loadMenuItems() {
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager == null)
            return null;
        ArrayList<TreeNode> items = null;
        try {
            String value = AccountManager.getInstance().getMenuXml();
            MenuParser parser;
            if (!value.isEmpty()) {
                Log.d("MenuFragment", "loaded menu");
                parser = new MenuParser();
                parser.parse(value);
                items = (ArrayList<TreeNode>) parser.getMenuItems();
                items = (ArrayList<TreeNode>) items.get(0).children;
            }
        } catch (Exception ex) {
            Log.d("Error " + ex.getMessage(), TAG);
        }
        return items;
    }

    /**
     * Read throughout the activity to choose bottom-bar or drawer behaviour; it is set only in
     * onCreate from the account's mini-menu flag.
     */
    private boolean bottomNavMode;

    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String refreshedToken = intent.getStringExtra("token");
            Log.d(TAG, " Token From Broadcast Reciever");
            // A broadcast without a "token" extra is ignored.
            if (refreshedToken != null) {
                saveRegistrationId(context, refreshedToken);
            }
        }
    };

    DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive answer exits, stopping and clearing the timer and the account
            // before finishing; the other button just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                MainActivity.this.sessionLock.stop();
                MainActivity.this.sessionLock.clear();
                AccountManager.getInstance().clear();
                MainActivity.this.sessionLock.stop();
                MainActivity.this.sessionLock.clear();
                MainActivity.this.finish();
            }

        }
    };

    /**
     * Hides the bottom bar and its border and changes the layout weights of the WebView area and
     * the bar, giving the drawer layout its shape.
     */
    private void setupNoBottomNav() {
        bottomNavigation.setVisibility(View.INVISIBLE);
        bottomNavBorder.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) webViewPlaceholder.getLayoutParams();
        layoutParams.weight = 6;
        webViewPlaceholder.setLayoutParams(layoutParams);
        layoutParams.weight = 0;
        bottomNavigation.setLayoutParams(layoutParams);
    }

    /**
     * Hides the drawer's menu fragment and locks the drawer closed so it cannot be swiped open in
     * bottom-navigation mode.
     */
    private void lockDrawer() {
        MenuFragment menu = (MenuFragment)getFragmentManager().findFragmentById(R.id.fragment);
        menu.hide();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Signs the site in to the record with the given GUID using mode 4, without a notification
     * return URL.
     */
    public void postLogin(String guid) {
        Log.d(TAG ,"PostLogin " + guid);
        postAuthById(ActionType.AUTOLOGINANDCHANGE, guid,false);
    }

    /**
     * Builds the same form as onLogin but takes the record GUID directly, so it needs no record
     * index. It neither closes the drawer nor replaces the back stack.
     */
    public void postAuthById(ActionType action, String guid, boolean notification) {
        webView.clearHistory();
        AccountManager accountManager = AccountManager.getInstance();
        Locale currentLocale = getResources().getConfiguration().locale;
        String postData = null;
        try {
            Log.d(TAG, "Posting authtoken");
            postData = "authToken="
                    + accountManager.getToken()
                    + "&mid="
                    + AppConfig.getMobileId()
                    + "&d="
                    + URLEncoder.encode(Build.MODEL,
                    "ISO-8859-1")
                    + "&pt=2&st="
                    + AppConfig.getRegId()
                    + "&langid="
                    + ImageDecoder.localeTag(currentLocale);
            if (action == ActionType.CHANGERECORD) {
                postData += "&mode=2&id=" + guid;
            }
            if (action == ActionType.AUTOLOGINANDCHANGE) {
                postData += "&mode=4&id=" + guid;
            }
            if (notification)
                postData += "&retUrl=" + AppConfig.getAccountInfo().notificationPageUrl;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Posting login data");
        webView.postUrl(accountManager.getLoginUrl(),
                EncodingUtils.getBytes(postData, "BASE64"));
    }

    /**
     * Multiplies by the screen density and adds 0.5 before truncating, so 5dp at density 2.75
     * gives 13.75 + 0.5 = 14.25, which becomes 14px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return  (int) (dp * density + 0.5f);
    }

    /**
     * Worked out once, on the first non-arrow call to adjustMargins, from the screen and
     * action-bar widths, then reused.
     */
    int leftMarginMax = 0;
    int availableSpace = 0;
    int minSpace = 0;

    public void adjustMargins(boolean isHome) {
        // In drawer mode only the menu indicator is restored.
        if (!bottomNavMode) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher_menu);
        } else {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            int margin = 0;
            int spaceMargin = 0;
            // true means a sub-page is shown with the up arrow, so the left spacer shrinks by the
            // arrow's width and the title stays where it was.
            if (isHome) {
                if (availableSpace >= minSpace) {
                    margin = leftMarginMax - iconAreaWidth;
                } else {
                    spaceMargin = minSpace - availableSpace;
                }
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                // Example at density 2, screen 1080px, bar 600px: availableSpace = 480 − 32 = 448,
                // leftMarginMax = 416, minSpace = 112 + 32 = 144. With the arrow, the left spacer
                // is 416 − 112 = 304px; without it, 416px. If availableSpace were below minSpace,
                // the shortfall goes into the right spacer.
                if (leftMarginMax == 0) {
                    availableSpace = (width - customActionBar.getWidth()) - dpToPx(16) ;
                    leftMarginMax = availableSpace - dpToPx(16);
                    minSpace = iconAreaWidth + dpToPx(16);
                }
                if (availableSpace < minSpace) {
                    spaceMargin = minSpace - availableSpace;
                    margin = leftMarginMax + spaceMargin;
                } else {
                    margin = leftMarginMax;
                }
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            // A margin of zero or less collapses the left spacer, while the right spacer always
            // takes spaceMargin.
            if (margin > 0) {
                leftMargin.getLayoutParams().width = margin;
                rightMargin.getLayoutParams().width = spaceMargin;
            } else {
                rightMargin.getLayoutParams().width = spaceMargin;
                leftMargin.getLayoutParams().width = 0;
            }
        }
    }

    /**
     * The listener callback that finishes this screen and, for a logged-in user, opens PIN
     * validation marked as timed out, then stops and clears the timer, as onResume does for an
     * expired session.
     */
    @Override
    public void refresh() {
        finish();
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager.isLoggedIn()) {
            PinManager.getInstance().setMode(PinMode.VALIDATIONMODE);
            Intent intent = new Intent(this, PinEntryActivity.class);
            intent.putExtra("timedout", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            sessionLock.stop();
            sessionLock.clear();
        }
    }

    /**
     * Synchronized so that two token broadcasts cannot interleave. The REGID setting is deleted
     * and inserted again so only one row remains, and the database is closed even if that fails.
     * The configuration is reloaded to pick up the new id, and the token is saved with the app
     * version in this class's SharedPreferences using a synchronous commit.
     */
    private synchronized void saveRegistrationId(Context context, String token) {
        PhrDatabaseHelper db = PhrDatabaseHelper
                .getInstance(context);
        try {
            if (db.getMySetting("REGID") != null) {
                db.deleteMySetting("REGID");
            }
            MenuItem2 regid = new MenuItem2();
            regid.setTitle("REGID");
            regid.setSubtitle(token);
            db.insertMySetting(regid);
        } finally {
            db.close();
        }
        AppConfig.initialize(getApplicationContext());
        final SharedPreferences prefs = getSharedPreferences(
                MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = RegistrationTokenActivity.getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", token);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

}
