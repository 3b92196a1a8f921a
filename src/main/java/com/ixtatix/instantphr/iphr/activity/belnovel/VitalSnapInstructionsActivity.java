/*
 * Takes a camera reading of the OCR peripheral passed in the launching intent. It shows how to take
 * the reading and, on Start, opens BelnovelOCRActivity for the peripheral. The record and image that
 * come back are shown in VitalSnapConfirmFragment, where they can be corrected through
 * VitalSnapEditFragment and submitted with the image through Session. Submission results and
 * progress changes arrive as EventBus events between onResume and onStop; a submitted record shows
 * VitalSnapSuccessFragment.
 */
package com.ixtatix.instantphr.iphr.activity.belnovel;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.fragment.reading.VitalSnapConfirmFragment;
import com.ixtatix.instantphr.iphr.fragment.reading.VitalSnapSuccessFragment;
import com.ixtatix.instantphr.iphr.holder.RecordEvent;
import com.ixtatix.instantphr.iphr.model.RecordSnapshot;
import com.ixtatix.instantphr.iphr.model.session.ProgressHolder;
import com.belnovel.mobile.ocr.BelnovelOCRActivity;
import com.belnovel.mobile.ocr.OCRPeripheral;
import com.belnovel.mobile.record.Record;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VitalSnapInstructionsActivity extends AppCompatActivity {

    private static String tag = VitalSnapInstructionsActivity.class.getCanonicalName();

    private OCRPeripheral peripheral;
    /**
     * Non-null only while the spinner is up.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vitalsnap_instructions);

        peripheral = (OCRPeripheral) getIntent().getSerializableExtra("peripheral");
        setTitle(peripheral.getName());

        findViewById(R.id.activity_vitalsnap_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OCR activity writes the image of the converged reading to this file.
                Intent intent = new Intent(VitalSnapInstructionsActivity.this, BelnovelOCRActivity.class);
                intent.putExtra(BelnovelOCRActivity.PERIPHERAL_ID, peripheral.getPeripheralID());
                intent.putExtra(BelnovelOCRActivity.IMAGE_PATH, new File(getCacheDir(), "vitalsnap.png").getPath());
                startActivityForResult(intent, BelnovelOCRActivity.ACTION_READ_OCR);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled reading brings no record and leaves the instructions up. A reading whose image
        // could not be written (ERROR_WRITING_FILE) is confirmed without an image.
        if (requestCode == BelnovelOCRActivity.ACTION_READ_OCR && data != null
                && data.hasExtra(BelnovelOCRActivity.RECORD_KEY)) {
            Record record = (Record) data.getSerializableExtra(BelnovelOCRActivity.RECORD_KEY);
            String imagePath = data.getStringExtra(BelnovelOCRActivity.IMAGE_KEY);
            Bitmap image = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
            showFragment(VitalSnapConfirmFragment.newInstance(peripheral, record, image));
        }
    }

    @Override
    protected void onResume() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(RecordEvent event) {
        // A snapshot whose isEnabled is false is a submitted record; otherwise its key is the error.
        RecordSnapshot snapshot = event.getResult();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (!snapshot.isEnabled()) {
            Log.d(tag, "Record " + snapshot.getRecordType() + " rec " + snapshot.getSourceName());
            // RecentDevicesActivity and SelectPeripheralActivity close on the way back once this is set.
            AppFlags.readingSubmitted = true;
            showFragment(new VitalSnapSuccessFragment());
        } else {
            Log.d(tag, "Record Error : " + snapshot.getKey());
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(com.belnovel.mobile.R.string.app_name))
                    .setMessage(snapshot.getKey())
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getProgress(ProgressHolder holder) {
        switch (holder.state) {
            case HideProgress:
                if (progressDialog != null) progressDialog.dismiss();
            case NotShowing:
                progressDialog = null;
                break;
            case ShowProgress:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Updating your results...");
                progressDialog.setTitle(getResources().getString(com.belnovel.mobile.R.string.app_name));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
                break;
        }
    }

    /**
     * Shows a fragment over the instructions.
     *
     * @param fragment the fragment to show
     */
    private void showFragment(Fragment fragment) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_vitalsnap_container, fragment)
                .commit();
        getFragmentManager().executePendingTransactions();
    }
}
