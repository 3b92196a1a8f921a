package com.ixtatix.instantphr.iphr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.Contact;
import com.ixtatix.instantphr.iphr.model.MenuItem2;
import com.ixtatix.instantphr.iphr.security.PinManager;
import com.ixtatix.instantphr.iphr.webservice.RegistryClient;
import com.ixtatix.instantphr.iphr.webservice.WebServiceClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SiteServer;
import standin.StandInServer;

/** What the screen tests share: the stand-in site, a clean app, a person registered here, following screens. */
final class Screens {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in site, runs background tasks on the main looper after what is already queued there (as a
     * fragment committed with them) and forgets what an earlier test left behind.
     */
    static SiteServer start() throws Exception {
        StandInServer.start();
        ShadowPausedAsyncTask.overrideExecutor(task -> new Handler(Looper.getMainLooper()).post(task));
        for (Class<?> c : new Class<?>[] {AccountManager.class, AppConfig.class, PinManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                if (f.getType() == boolean.class) f.set(null, false);
                else if (Map.class.isAssignableFrom(f.getType())) ((Map<?, ?>) f.get(null)).clear();
                else if (!f.getType().isPrimitive()) f.set(null, null);
            }
        }
        SiteServer.get().miniMenuEnabled = false;
        return SiteServer.get();
    }

    /** The push registration id the launcher fetches first, as RegistrationTokenActivity stores it. */
    static void storeRegId() {
        MenuItem2 regId = new MenuItem2();
        regId.setTitle("REGID");
        regId.setSubtitle("push-id");
        PhrDatabaseHelper.getInstance(context()).insertMySetting(regId);
        AppConfig.ensureInitialized(context());
    }

    /** The site looked up by its code, as SiteLookupFragment leaves it. */
    static void lookUp() {
        Contact site = RegistryClient.getInstanceInfo(SiteServer.SITE_CODE);
        AppConfig.setInstanceInfo(site);
        AppConfig.setAccountInfo(new WebServiceClient(site.getServiceUrl()).getInstanceConfig());
    }

    /** A person registered on the site's page and stored here by WebRegisterActivity; the account is loaded. */
    static SiteServer.Account register() {
        storeRegId();
        lookUp();
        WebRegisterActivity screen = Robolectric.buildActivity(WebRegisterActivity.class).setup().get();
        SiteServer.Account person = SiteServer.get().register();
        play(screen, R.id.webViewRegister, tokenUrl(person));
        return person;
    }

    /** A registered person whose account was chosen and synced (SelectAccountActivity), as the portal finds it. */
    static SiteServer.Account signIn() {
        SiteServer.Account person = register();
        Intent forced = new Intent(context(), SelectAccountActivity.class).putExtra("FORCED", 1);
        follow(Robolectric.buildActivity(SelectAccountActivity.class, forced).setup().get(), PinEntryActivity.class);
        return person;
    }

    /** The portal with its first page started in its web view, which starts the session timer. */
    static MainActivity portal() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = (WebView) ((FrameLayout) main.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        shadowOf(page).getWebViewClient().onPageStarted(page, AccountManager.getInstance().getSiteUrl() + "/m/pages/home.aspx", null);
        return main;
    }

    static String tokenUrl(SiteServer.Account person) {
        return AppConfig.getAccountInfo().tokenUrl + "?authToken=" + person.token + "&pname=" + person.personName.replace(' ', '+')
                + "&pdhash=" + person.personHash;
    }

    /** The page's part: the web view navigates to url, handed to the screen's own WebViewClient. */
    static boolean play(Activity screen, int webViewId, String url) {
        return play((WebView) screen.findViewById(webViewId), url);
    }

    static boolean play(WebView view, String url) {
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        idle();
        return handled;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the screen started last (Robolectric hands out the newest first), or null; older ones are dropped. */
    static Intent next() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return last;
    }

    /** The screen started last (by `from`), which must be an `expected`, started from that intent. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = next();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
