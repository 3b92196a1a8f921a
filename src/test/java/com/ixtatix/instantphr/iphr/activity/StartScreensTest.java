/*
 * Drives the launcher MainActivity down each of its routes under Robolectric. A new person goes to
 * RegistrationTokenActivity, back to MainActivity, through the SetupProfileActivity slides and on
 * to CodeInputActivity. A stored account goes to SelectAccountActivity, and a view link goes to
 * CodeInputActivity. Each test starts from Screens.start(), which resets static account,
 * configuration and PIN state, and follows screens by building the activity from the intent
 * started last.
 */
package com.ixtatix.instantphr.iphr.activity;

import static com.ixtatix.instantphr.iphr.activity.Screens.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's routing, the push registration id and the intro slides. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    @Before
    public void setUp() throws Exception {
        // Without this reset, static state left by an earlier test could change which route
        // MainActivity picks.
        Screens.start();
    }

    @Test
    public void newPersonGetsAPushIdThenTheIntroThenTheSiteCode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RegistrationTokenActivity token = follow(main, RegistrationTokenActivity.class);
        // Advancing the paused main looper by 10 ms runs the token screen's pending work, after
        // which it has started MainActivity again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        main = follow(token, MainActivity.class);
        SetupProfileActivity intro = follow(main, SetupProfileActivity.class);

        ViewPager slides = intro.findViewById(R.id.vp_slider);
        assertEquals(3, slides.getAdapter().getCount());
        ((RadioGroup) intro.findViewById(R.id.page_group)).check(R.id.page3);
        // Checking the third radio button moves the pager to index 2, so the radio group drives
        // the pager.
        assertEquals(2, slides.getCurrentItem());
        intro.findViewById(R.id.btnSetup).performClick();
        follow(intro, CodeInputActivity.class);
    }

    @Test
    public void storedAccountGoesToTheAccountChoice() {
        Screens.register();
        // Clearing the loaded account leaves only what register() stored, so the launcher must
        // route to the account choice and mark it FORCED = 1.
        AccountManager.getInstance().clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SelectAccountActivity choice = follow(main, SelectAccountActivity.class);
        assertEquals(1, choice.getIntent().getIntExtra("FORCED", 0));
    }

    @Test
    public void siteLinkOpensTheSiteCodeWithItsCode() {
        Screens.storeRegId();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mywellnessfile.ca/app?code=ABC123"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent next = Screens.next();
        assertEquals(CodeInputActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ABC123", next.getStringExtra("code"));
    }

    @Test
    public void registrationTokenOnlyClosesWhenAskedToAndReplacesTheStoredOne() {
        Screens.storeRegId();
        Intent intent = new Intent(Screens.context(), RegistrationTokenActivity.class).putExtra("isCloseOnly", true);
        RegistrationTokenActivity token = Robolectric.buildActivity(RegistrationTokenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(token.isFinishing());
        assertNull(Screens.next());
        // Exactly one REGID setting remains, so the screen replaced the one storeRegId() inserted
        // rather than adding a second.
        assertEquals(1, PhrDatabaseHelper.getInstance(token).getMySettings().stream().filter(s -> s.getTitle().equals("REGID")).count());
    }
}
