/*
 * Runs the camera-reading flow end to end under Robolectric. Each test opens the instructions
 * activity for one catalogue peripheral and starts the reading. It builds the OCR activity from
 * the intent the instructions started for a result, shows it a rendered PNG of a device display
 * through a system property, and hands its result back. setUp starts StandInServer and gives
 * AccountManager a data session for one user, so submit can count what RecordsServer stored for
 * that user. The tests cover a blood pressure reading, a manually corrected glucose value, a blank
 * display, a reading screen recreated midway and a camera disabled by device policy.
 */
package com.ixtatix.instantphr.iphr.activity.belnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.ocr.BelnovelOCRActivity;
import com.belnovel.mobile.ocr.OCRPeripheral;
import com.belnovel.mobile.ocr.ShadowCameraCaptureSession;
import com.belnovel.mobile.ocr.ShadowCameraDevice;
import com.belnovel.mobile.ocr.ShadowCameraManagerWithCamera;
import com.belnovel.mobile.ocr.ShadowCameraTextureView;
import com.belnovel.mobile.ocr.ShadowModule7Interface;
import com.google.gson.JsonObject;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.fragment.reading.VitalSnapSuccessFragment;
import com.ixtatix.instantphr.soap.BelnovelRecordInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RecordsServer;
import standin.StandInCamera;
import standin.StandInServer;

/** A camera reading of each reading type the OCR catalogue lists, from the instructions to the records server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowModule7Interface.class, ShadowCameraManagerWithCamera.class, ShadowCameraDevice.class,
        ShadowCameraCaptureSession.class, ShadowCameraTextureView.class})
public class VitalSnapInstructionsActivityTest {
    // The same id goes into the data session and into every RecordsServer lookup. If the two
    // differ, submit's count checks would look at another user's list.
    private static final String USER = "vitalsnap-user";
    /** whether the phone is turned, and so the reading screen made anew, once the reading has started */
    private boolean turned;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // The server is started and the library initialized before any activity is built. CAMERA is
    // granted up front because no test here answers a permission request.
    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BelnovelRecordInfo info = new BelnovelRecordInfo();
        info.organizationId = "DEMO01";
        info.belnovelUserId = USER;
        info.accessToken = "vitalsnap-token";
        AccountManager.getInstance().setDataSession(info);
    }

    @Test
    public void aBloodPressureDisplayIsConfirmedAndSubmittedWithItsImage() throws Exception {
        // Three lines on the display (systolic, diastolic, pulse) come back combined in the
        // preview as "128 / 84 mmHg\n66 BPM".
        VitalSnapInstructionsActivity activity = snap(1, 20, "128", "84", "66");
        assertEquals("128 / 84 mmHg\n66 BPM", text(activity, R.id.fragment_vitalsnap_confirm_result_preview));
        // Back from a moment away, the date can still be changed.
        new Instrumentation().callActivityOnPause(activity);
        new Instrumentation().callActivityOnResume(activity);
        activity.findViewById(R.id.fragment_vitalsnap_confirm_date).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // submit returns the stored record, whose numeric fields hold the values read from the
        // display.
        JsonObject record = submit(activity);
        assertEquals(128, record.get("Systolic").getAsInt());
        assertEquals(84, record.get("Diastolic").getAsInt());
        assertEquals(66, record.get("RestingHeartrate").getAsInt());
    }

    @Test
    public void aCorrectedValueIsShownAndSubmittedAsNotValidated() throws Exception {
        // Peripheral 3 is given a single line, and the preview below expects it in mg/dL.
        VitalSnapInstructionsActivity activity = snap(3, 20, "112");
        activity.findViewById(R.id.fragment_vitalsnap_confirm_manual_entry).performClick();
        ((EditText) activity.findViewById(R.id.fragment_vitalsnap_manual_edit_value1)).setText(".");
        activity.findViewById(R.id.fragment_vitalsnap_manual_edit_confirm).performClick();
        assertEquals(activity.getString(R.string.error_values_missing), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.fragment_vitalsnap_manual_edit_value1)).setText("121");
        activity.findViewById(R.id.fragment_vitalsnap_manual_edit_confirm).performClick();
        // Idling lets the confirm screen come back before its preview is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("121 mg/dL", text(activity, R.id.fragment_vitalsnap_confirm_result_preview));

        JsonObject record = submit(activity);
        assertEquals(121, record.get("BloodGlucose").getAsInt());
        // The value was typed rather than read by the camera, so the record is expected to carry
        // Validated false.
        assertFalse(record.get("Validated").getAsBoolean());
    }

    @Test
    public void aDisplayWithoutNumbersProducesNoRecord() throws Exception {
        // Counting before and after the reading shows that no record was added, whatever earlier
        // runs left for this user.
        int stored = RecordsServer.records(USER).size();
        // With no lines, snap waits 4 s (40 turns) and asserts the OCR activity is still not
        // finishing. The result it hands back leaves no confirm screen.
        VitalSnapInstructionsActivity activity = snap(1, 4);

        assertNull(activity.findViewById(R.id.fragment_vitalsnap_confirm_result_preview));
        assertEquals(stored, RecordsServer.records(USER).size());
    }

    @Test
    public void aReadingTurnedMidwayIsStillConfirmed() throws Exception {
        // With turned set, snap idles the looper and recreates the OCR activity once it has
        // started.
        turned = true;
        VitalSnapInstructionsActivity activity = snap(3, 20, "112");
        assertEquals("112 mg/dL", text(activity, R.id.fragment_vitalsnap_confirm_result_preview));
    }

    // The timeout bounds the whole test in case the reading never settles.
    @Test(timeout = 60000)
    public void aCameraThePolicyDisablesLeavesTheReadingWithoutARecord() throws Exception {
        DevicePolicyManager policy = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), "admin");
        // setCameraDisabled is only accepted for an active admin, so the component is made one
        // first.
        shadowOf(policy).setActiveAdmin(admin);
        policy.setCameraDisabled(admin, true);
        // One second (10 turns) with a blank display. The assertion inside snap expects the OCR
        // activity not to have finished.
        VitalSnapInstructionsActivity activity = snap(1, 1);
        assertNull(activity.findViewById(R.id.fragment_vitalsnap_confirm_result_preview));
    }

    /**
     * Opens the instructions for the catalogue's peripheral, starts the reading and lets the camera see a display
     * showing the lines for up to the given seconds (turned once it has started, if so set), then leaves it and hands
     * what it returned to the instructions.
     */
    private VitalSnapInstructionsActivity snap(int peripheralId, int seconds, String... lines) throws Exception {
        // The catalogue entry travels to the instructions under the "peripheral" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VitalSnapInstructionsActivity.class)
                .putExtra("peripheral", OCRPeripheral.getPeripheralForID(peripheralId));
        VitalSnapInstructionsActivity activity = Robolectric.buildActivity(VitalSnapInstructionsActivity.class, intent)
                .setup().get();
        activity.findViewById(R.id.activity_vitalsnap_start).performClick();
        // The start button launches the reading for a result. The captured intent is used both to
        // build the OCR activity and to route its result back.
        ShadowActivity.IntentForResult reading = shadowOf(activity).getNextStartedActivityForResult();

        // The PNG path reaches StandInCamera through the system property named by its PICTURE
        // constant, and is set before the OCR activity is built.
        System.setProperty(StandInCamera.PICTURE, display(lines).getPath());
        ActivityController<BelnovelOCRActivity> ocr = Robolectric.buildActivity(BelnovelOCRActivity.class,
                reading.intent).setup();
        if (turned) {
            shadowOf(Looper.getMainLooper()).idle();
            ocr.recreate();
        }
        // Each turn advances the main looper clock by 100 ms and sleeps 100 ms of real time, so
        // work on other threads can progress. For example, 20 seconds allows at most 200 turns.
        // The loop stops early once the OCR activity finishes.
        for (int i = 0; i < seconds * 10 && !ocr.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // A display with lines must have finished the reading. A blank one must still be running
        // when the time runs out.
        assertEquals(lines.length > 0, ocr.get().isFinishing());
        // The OCR activity is torn down first. Its result code and intent are then read from its
        // shadow and delivered to the instructions activity.
        ocr.pause().stop().destroy();
        shadowOf(activity).receiveResult(reading.intent, shadowOf(ocr.get()).getResultCode(),
                shadowOf(ocr.get()).getResultIntent());
        // Idling lets the instructions activity handle the result and show the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Confirms the reading; returns the record the records server stored, once the success screen shows. */
    private JsonObject submit(VitalSnapInstructionsActivity activity) throws Exception {
        // The new record is expected at index stored, that is, appended after those already there.
        int stored = RecordsServer.records(USER).size();
        activity.findViewById(R.id.fragment_vitalsnap_confirm_confirm_button).performClick();
        // Polls up to 100 times at 50 ms (about 5 s of real time) for the success icon, idling the
        // main looper each time so posted work runs.
        for (int i = 0; i < 100 && activity.findViewById(R.id.fragment_vitalsnap_succes_icon) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.activity_vitalsnap_container)
                instanceof VitalSnapSuccessFragment);
        List<JsonObject> records = RecordsServer.records(USER);
        assertEquals(stored + 1, records.size());
        JsonObject record = records.get(stored);
        // Every submitted record must also have an image stored under its RecordID.
        assertNotNull(RecordsServer.media(record.get("RecordID").getAsString()));
        return record;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A photo of a device whose display shows the lines one under another, held where the viewfinder is. */
    private File display(String... lines) throws Exception {
        // On a 360x640 dark frame, a light rectangle from (60,90) to (300,240) is the display. The
        // text is centred at x = 180, the rectangle's middle.
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(200, 210, 190));
        canvas.drawRect(60, 90, 300, 240, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(42);
        paint.setTextAlign(Paint.Align.CENTER);
        // Baselines step by 46: 132, 178 and 224 for three lines, all inside the rectangle. A
        // fourth line would sit at 270, below the rectangle.
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 180, 132 + 46 * i, paint);
        }
        // The file lives in the TemporaryFolder, which is removed after each test.
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
