/*
 * Variant of the camera fragment that drives focus with explicit triggers instead of continuous
 * focus. Its metering region is the whole sensor array. After the base request is built, it may
 * apply exposure compensation for two peripheral ids, then builds a burst of one
 * focus-trigger-start request followed by 44 idle requests, both with focus mode off. The session
 * repeats that burst without end.
 */
package com.belnovel.mobile.ocr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.util.Log;
import android.util.Range;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BelnovelOCRFragmentNewCameraFocusChallenged extends BelnovelOCRFragmentNewCamera {

    private static final String LOG_TAG = "BelnovelOCRFragmentFocus";

    // Number of idle requests that follow each focus trigger in the repeating burst
    private static final int FRAMES_BETWEEN_FOCUS_TRIGGERS = 44;

    /**
     * Ignores the crop rect and never returns null, so regions are set whenever the camera
     * supports them.
     */
    @Override
    protected MeteringRectangle generateAreaOfInterest(Rect activeSize) {
        // the whole active array is used for focus and metering
        return new MeteringRectangle(0, 0, activeSize.width(), activeSize.height(), 1000);
    }


    /**
     * Override super to accommodate two kinds of request: focus lock trigger, which
     * occurs once at the beginning of each sequence, and then focus trigger idle,
     * which is repeated a fixed number of times
     */
    @Override
    protected void generateCaptureRequests() {

        // The base method leaves builder configured with both targets and the regions; this method
        // keeps reusing it and replaces the base request list.
        super.generateCaptureRequests();

        try {
            CameraManager manager = (CameraManager) getActivity().getApplicationContext()
                    .getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(mCameraId);

            // Compensation is set on builder before either request below is built, so both
            // requests carry it. It is capped at 2 or at the upper bound, whichever is lower: a
            // range of [-12, 12] gives 2, and [-2, 1] gives 1. A range of [0, 0] is treated as
            // unsupported.
            if (mPeripheral.getPeripheralID() == 3 || mPeripheral.getPeripheralID() == 16) {
                Range<Integer> compRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                if (null != compRange && !(compRange.getLower() == 0 && compRange.getUpper() == 0)) {
                    Log.d(LOG_TAG, "Available exposure compensation range: [" + compRange.getLower() + ", " + compRange.getUpper() + "]");
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, Math.min(compRange.getUpper(), 2));

                } else {
                    Log.d(LOG_TAG, "Exposure compensation unsupported!");
                }

            }
        } catch (CameraAccessException e) {

            e.printStackTrace();
        }




        // Built first so it starts the burst.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        CaptureRequest mLockFocusCaptureRequest = builder.build();

        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        CaptureRequest mRepeatCaptureRequest = builder.build();


        // The list holds 45 requests, so onConfigured uses setRepeatingBurst, and the focus
        // trigger recurs once every 45 frames.
        mCaptureRequestList = new ArrayList<CaptureRequest>();
        mCaptureRequestList.add(mLockFocusCaptureRequest);

        for (int i = 0; i < FRAMES_BETWEEN_FOCUS_TRIGGERS; i++) {
            mCaptureRequestList.add(mRepeatCaptureRequest);
        }

    }

}
