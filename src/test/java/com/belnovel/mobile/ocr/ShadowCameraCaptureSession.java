/*
 * Robolectric shadow of the hidden camera2 session class, matched by class name. A repeating
 * request starts one self-reposting task on the main looper that calls
 * ShadowCameraTextureView.frameAvailable, and close removes that task.
 */
package com.belnovel.mobile.ocr;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/** While a repeating request runs, the stand-in camera sends a preview frame every 100 ms to its preview surfaces. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCameraCaptureSession extends ShadowCameraCaptureSessionImpl {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            ShadowCameraTextureView.frameAvailable();
            // Reposts itself, so frames keep coming until removeCallbacks runs.
            handler.postDelayed(this, 100);
        }
    };

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
                                      Handler callbackHandler) {
        // Removing first keeps a single frame loop when a repeating request is set again.
        handler.removeCallbacks(frame);
        handler.post(frame);
        // Returned as the capture sequence id.
        return 1;
    }

    @Override
    @Implementation
    protected void close() {
        handler.removeCallbacks(frame);
        super.close();
    }
}
