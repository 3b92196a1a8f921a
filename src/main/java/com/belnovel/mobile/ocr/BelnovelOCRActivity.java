/*
 * Hosts the OCR capture flow and returns its outcome to the caller. onCreate reads a peripheral
 * id, an optional glucose unit and an optional image path from the intent. An unknown peripheral
 * gets a cancel dialog; a known one goes on to the camera permission check. Once the permission is
 * held, startOCR builds a BelnovelOCRController wired to resultListener and commits its fragment
 * into ocr_container. A completed reading optionally saves the bitmap as a PNG, packs record and
 * peripheral into the result intent and finishes.
 */
package com.belnovel.mobile.ocr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BelnovelOCRActivity extends Activity {

    public static final String RECORD_KEY = "record";
    public static final String PERIPHERAL_KEY = "peripheral";
    public static final String PERIPHERAL_ID = "peripheral_id";
    public static final String GLUCOSE_UNIT_KEY = "gluecose_unit_key";
    public static final String IMAGE_PATH = "image_path";
    public static final String IMAGE_KEY = "image";
    public static final int ACTION_READ_OCR = 99;
    /**
     * Result code sent instead of RESULT_OK when the bitmap cannot be written; the record and
     * peripheral extras are still returned.
     */
    public static final int ERROR_WRITING_FILE = 10;
    
    /**
     * Request code that lets onRequestPermissionsResult tell the camera request apart from any
     * other.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 98;
    
    /**
     * Created lazily by initPeripheral on the first startOCR; once non-null the fragment has
     * already been committed, so later calls only restart it.
     */
    private BelnovelOCRController ocr;
    private int peripheralId = -1;
    /**
     * Null when the intent carries no unit, which selects the controller factory that takes no
     * unit.
     */
    private Unit.Glucose glucoseUnit = null;
    private DebugLog log = new DebugLog(true);
    /**
     * Destination for the PNG; null means the bitmap is not saved and no IMAGE_KEY extra is
     * returned.
     */
    private Uri imageUri;
    private AlertDialog peripheralDialog;

    /**
     * Receives controller callbacks; only a completed reading acts, intermediate results are
     * ignored.
     */
    private final BelnovelOCRResultListener resultListener = new BelnovelOCRResultListener() {
        @Override
        public void didProcessResult(VitalSnapResult result) {

        }

        @Override
        public void didCompleteReading(Record record, Bitmap bitmap, OCRPeripheral peripheral) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(PERIPHERAL_KEY, peripheral);
            returnIntent.putExtra(RECORD_KEY, record);

            int result = RESULT_OK;
            // getPath drops any scheme, so a plain path and a file URI both resolve to the same
            // file.
            if(imageUri != null) {
                File imageFile = new File(imageUri.getPath());
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    returnIntent.putExtra(IMAGE_KEY, imageUri.getPath());
                } catch(Exception e) {
                    log.error(e);
                    // Any failure, including one while opening the stream, switches the result
                    // code but keeps the record in the intent.
                    result = ERROR_WRITING_FILE;
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
            }
            
            // Reached on both the saved and the failed path, so the caller always gets a result.
            setResult(result, returnIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // throwAccessException raises a RuntimeException, which stops creation before any view is
        // set.
        if(!PackageAccess.hasAccess(PackageAccess.Feature.OCR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        }
        Bundle extras = getIntent().getExtras();
        setContentView(R.layout.activity_ocr);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Bundle.getInt yields 0 when the key is absent, and that id goes through the same lookup
        // below.
        peripheralId = extras.getInt(PERIPHERAL_ID);
        glucoseUnit = extras.containsKey(GLUCOSE_UNIT_KEY) ? (Unit.Glucose) extras.get(GLUCOSE_UNIT_KEY) : null;
        String imageUriPath = getIntent().getStringExtra(IMAGE_PATH);
        imageUri = imageUriPath != null ? Uri.parse(imageUriPath) : null;

        // An unknown id never reaches the camera: the dialog's button cancels and closes the
        // activity.
        if(OCRPeripheral.getPeripheralForID(peripheralId) == null) {
            peripheralDialog = new AlertDialog.Builder(this).setMessage("Peripheral Id not recognized")
               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int i) {
                       dialog.dismiss();
                       setResult(Activity.RESULT_CANCELED);
                       finish();
                   }
               }).create();
            peripheralDialog.show();
        } else {
            requestCameraPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from staying attached to a window leaving the
        // foreground.
        if(peripheralDialog != null) {
            peripheralDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // An interrupted request delivers empty results and counts as a denial
            Toast.makeText(getApplicationContext(), "Camera permission denied!", Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            startOCR();
        }
    }

    private void requestCameraPermissions() {
        // Before Android M the camera permission is granted at install time, so OCR starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                startOCR();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        } else {
            startOCR();
        }
    }

    private void startOCR() {
        if (ocr == null) {
            initPeripheral();
            ocr.injectOCRFragment(getFragmentManager().beginTransaction(), R.id.ocr_container).commit();
        } else {
            ocr.restartOCR();
        }
    }

    private void initPeripheral() {
        ocr = glucoseUnit != null ? BelnovelOCRController.initWithPeripheralId(peripheralId, glucoseUnit)
                : BelnovelOCRController.initWithPeripheralId(peripheralId);
        // Set before startOCR commits the fragment, so the controller has its listener from the
        // start.
        ocr.setListener(resultListener);
    }
}
