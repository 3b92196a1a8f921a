/*
 * Looks up a site by code through SiteLookupFragment hosted in a bare FragmentActivity. A known
 * code must report "success" and fill AppConfig's instance and account info from SiteServer: name,
 * service URL, a registration URL under the site URL, PIN enabled, a 300 s auto-lock and the first
 * auth-required shell page.
 */
package com.ixtatix.instantphr.iphr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.ixtatix.instantphr.iphr.database.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SiteServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SiteLookupFragmentTest {
    public static class Host extends FragmentActivity implements SiteLookupFragment.SiteLookupCallbacks {
        String result;

        public void onResult(String result) { this.result = result; }

        public void onProgress(int percent) { }

        public void onStarted() { }

        public void onCancelled() { }
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // AsyncTask work runs inline, so a single idle finishes the lookup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds a fresh host for each lookup. The result stays null if the fragment never calls
     * onResult.
     */
    private String lookUp(String code) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SiteLookupFragment fragment = new SiteLookupFragment(host);
        host.getSupportFragmentManager().beginTransaction().add(fragment, "lookup").commitNow();
        fragment.startLookup(code);
        shadowOf(Looper.getMainLooper()).idle();
        return host.result;
    }

    @Test
    public void knownCodeGivesTheSiteAndItsConfiguration() {
        assertEquals("success", lookUp(SiteServer.SITE_CODE));
        assertEquals(SiteServer.SITE_NAME, AppConfig.getInstanceInfo().getName());
        assertEquals(SiteServer.get().serviceUrl(), AppConfig.getInstanceInfo().getServiceUrl());
        // The registration URL is the site URL joined with "/m/pages/register.aspx".
        assertEquals(SiteServer.get().siteUrl() + "/m/pages/register.aspx", AppConfig.getAccountInfo().registrationUrl);
        assertTrue(AppConfig.getAccountInfo().isPinEnabled);
        assertEquals(300, AppConfig.getAccountInfo().autoLockTimeOutSeconds);
        assertEquals("/m/pages/notifications.aspx", AppConfig.getAccountInfo().authRequiredShellPages.get(0).toString());
    }
}
