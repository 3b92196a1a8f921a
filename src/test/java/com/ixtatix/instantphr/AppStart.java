/*
 * Runs the app's launch under Robolectric and reports where it ends. It starts StandInServer,
 * builds the launcher activity from the package's launch intent, then follows each activity start
 * it requests, up to five activities. The last activity's decor view is walked for visible text,
 * drawn into a bitmap with native graphics and saved as a PNG under target/, while the server URL,
 * activity class, text and file path are printed to standard output.
 */
package com.ixtatix.instantphr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The app's start (README): starts the stand-in servers on loopback, launches the launcher activity as a person's
 * first start would, follows the screens it hands on to, prints where it lands with its visible text and saves a
 * screenshot under target/. Not part of the test run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        System.out.println("Stand-in servers at " + server.url());
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage finds the manifest's launcher activity, the one a home-screen
        // tap opens.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // Stops when an activity starts no other or after five, so two screens that start each
        // other can't loop forever; activity ends as the last one built.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            // setup() takes the activity through create, start, resume and being made visible, as
            // a first showing does.
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Runs work the activity posted, which may include starting the next screen.
            ShadowLooper.idleMainLooper();
            // The next start this activity recorded; null ends the chain.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Text:" + text);
        // Math.max(1, …) keeps a view that was never laid out from making createBitmap throw on a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "start-screen.png");
        // Creates target/ when run outside a build that has made it.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first in child order, so text appears in layout order; a view that isn't VISIBLE hides
     * its whole subtree.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are collected;
        // empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
