package com.ixtatix.instantphr.iphr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;
import com.ixtatix.instantphr.iphr.webservice.RegistryClient;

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

        public void onCancelled2() { }
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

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
        assertEquals(SiteServer.SITE_NAME, AppConfig.getRecord().getName());
        assertEquals(SiteServer.get().serviceUrl(), AppConfig.getRecord().getPhone());
        assertEquals(SiteServer.get().siteUrl() + "/m/pages/register.aspx", AppConfig.getAccountInfo().registrationUrl);
        assertTrue(AppConfig.getAccountInfo().isPinEnabled);
        assertEquals(300, AppConfig.getAccountInfo().autoLockTimeOutSeconds);
        assertEquals("/m/pages/notifications.aspx", AppConfig.getAccountInfo().authRequiredShellPages.get(0).toString());
    }

    @Test
    public void unknownCodeIsInvalid() {
        assertEquals("InvalidSiteCode", lookUp("NOSUCH"));
    }

    @Test
    public void unreachableRegistryFails() {
        String registry = RegistryClient.registryUrl;
        RegistryClient.registryUrl = "http://127.0.0.1:1/registry/instance.aspx";
        try {
            assertEquals("failed", lookUp(SiteServer.SITE_CODE));
        } finally {
            RegistryClient.registryUrl = registry;
        }
    }

    @Test
    public void siteAlreadyRegisteredHereIsReported() {
        ReadingDetails account = new ReadingDetails();
        account.setLabel(SiteServer.SITE_NAME);
        account.setType(SiteServer.get().siteUrl());
        account.setUnit("Registered");
        PhrDatabaseHelper.getInstance(Robolectric.buildActivity(Host.class).get()).insertAccount(account);
        assertEquals("exists", lookUp(SiteServer.SITE_CODE));
    }
}
