/*
 * Replaces CameraManager in Robolectric so the app finds exactly one camera, id "0", facing back
 * with a sensor orientation of 90 and two 16:9 output sizes. The camera is added on the first
 * getCameraIdList call, not when the manager is made. openCamera first checks device policy and
 * throws CAMERA_DISABLED when the camera is off; otherwise it runs CameraManager's own openCamera
 * on the real object.
 */
package com.belnovel.mobile.ocr;

import android.app.admin.DevicePolicyManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.shadow.api.Shadow.extract;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The stand-in camera (stubs StandInCamera) as the phone's one back camera: 16:9 preview sizes, sensor turned 90; as on
 * a device, it refuses to open while device policy disables the camera.
 */
@Implements(CameraManager.class)
public class ShadowCameraManagerWithCamera extends ShadowCameraManager {
    /**
     * The CameraManager this shadow is attached to; openCamera reaches the framework code through
     * it.
     */
    @RealObject
    private CameraManager realManager;

    @Override
    @Implementation
    protected String[] getCameraIdList() throws CameraAccessException {
        // Adds the camera only while the base shadow holds none, so repeated calls never add a
        // second entry and cameras a test added first are left as they are.
        if (super.getCameraIdList().length == 0) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            // Both sizes are 16:9 (1280/720 = 1920/1080 ≈ 1.78), so any output size picked from
            // this map has that ratio.
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1920, 1080)).build());
            addCamera("0", characteristics);
        }
        // Reads the list again so the newly added id "0" is in it.
        return super.getCameraIdList();
    }

    @Implementation
    protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
            throws CameraAccessException {
        // A null admin asks whether any admin has disabled the camera.
        if (RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class).getCameraDisabled(null)) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
        }
        // Not super.openCamera: the @Direct reflector call runs CameraManager's unshadowed method,
        // so the call doesn't come back into this shadow.
        reflector(CameraManagerReflector.class, realManager).openCamera(cameraId, callback, handler);
    }

    /**
     * Reflector view of CameraManager, used only to reach the unshadowed openCamera.
     */
    @ForType(CameraManager.class)
    interface CameraManagerReflector {
        @Direct
        void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler);
    }
}
