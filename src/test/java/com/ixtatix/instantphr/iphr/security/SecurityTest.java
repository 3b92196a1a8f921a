/*
 * Checks that KeyStoreHelper encryption round-trips under an alias and that PinManager refuses a
 * PIN encrypted under another alias. It also checks that SessionTimer times out after an idle
 * period and restarts on start, and that expiry is judged from a stored timestamp. setUp installs
 * KeyStoreStandIn before KeyStoreHelper.init.
 */
package com.ixtatix.instantphr.iphr.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ListItem;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.KeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        KeyStoreStandIn.install();
        KeyStoreHelper.init(context);
    }

    @Test
    public void tokenIsSealedUnderTheAppKeyAndOpensAgain() {
        String sealed = KeyStoreHelper.getInstance().encrypt("instantPHR", "token-123");
        assertNotEquals("token-123", sealed);
        assertEquals("token-123", KeyStoreHelper.getInstance().decrypt("instantPHR", sealed));
    }

    @Test
    public void pinTheKeyCannotOpenIsRefused() {
        ListItem pin = new ListItem();
        pin.setAccountId(1);
        pin.setName("PINCODE");
        // The PIN matches, but it is encrypted under "another" rather than the alias checkPin
        // reads with, so the check is expected to fail.
        pin.setSubtitle(KeyStoreHelper.getInstance().encrypt("another", "1234"));
        PhrDatabaseHelper.getInstance(context).insertAccountSetting(pin);
        assertFalse(PinManager.getInstance().checkPin("1234", 1, context));
    }

    @Test
    public void idleSessionTimesOutAndInteractionRestartsTheClock() {
        SessionTimer timer = new SessionTimer(context);
        AtomicBoolean timedOut = new AtomicBoolean();
        timer.setListener(() -> timedOut.set(true));
        timer.setTimeoutSeconds(300);
        timer.start();
        // With a 300 s timeout, 200 s pass, start restarts the clock, and 200 s more pass. That is
        // 400 s in all but only 200 s since the restart, so there is no timeout yet. The final 101
        // s make 301 s since the restart, past 300.
        ShadowLooper.idleMainLooper(200, TimeUnit.SECONDS);
        timer.start();
        ShadowLooper.idleMainLooper(200, TimeUnit.SECONDS);
        assertFalse(timedOut.get());
        assertFalse(timer.isExpired());
        ShadowLooper.idleMainLooper(101, TimeUnit.SECONDS);
        assertTrue(timedOut.get());
    }

    @Test
    public void sessionLeftLongerThanTheTimeoutHasExpired() {
        SessionTimer timer = new SessionTimer(context);
        timer.setTimeoutSeconds(300);
        assertFalse(timer.isExpired());
        // A "TimeStamp" of 301 s ago in "IPHRPref" is one second past the 300 s timeout.
        context.getSharedPreferences("IPHRPref", Context.MODE_PRIVATE).edit()
                .putLong("TimeStamp", System.currentTimeMillis() - 301_000).commit();
        assertTrue(timer.isExpired());
    }
}
