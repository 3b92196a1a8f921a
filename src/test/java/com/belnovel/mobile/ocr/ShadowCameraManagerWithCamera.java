package com.belnovel.mobile.ocr;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.robolectric.shadow.api.Shadow.extract;

/** The stand-in camera (stubs StandInCamera) as the phone's one back camera: 16:9 preview sizes, sensor turned 90. */
@Implements(CameraManager.class)
public class ShadowCameraManagerWithCamera extends ShadowCameraManager {
    @Override
    @Implementation
    protected String[] getCameraIdList() throws CameraAccessException {
        if (super.getCameraIdList().length == 0) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1920, 1080)).build());
            addCamera("0", characteristics);
        }
        return super.getCameraIdList();
    }
}
