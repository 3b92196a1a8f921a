/*
 * Robolectric shadow of the hidden camera2 device class, matched by class name, changing only how
 * createCaptureSession picks its callback handler.
 */
package com.belnovel.mobile.ocr;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/** As on a device, a capture session made without a handler calls back on the calling thread's looper. */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class ShadowCameraDevice extends ShadowCameraDeviceImpl {
    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) throws CameraAccessException {
        // A handler the caller gives is passed on unchanged; null becomes a handler on the calling
        // thread's looper, so session callbacks run when that looper is run.
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
