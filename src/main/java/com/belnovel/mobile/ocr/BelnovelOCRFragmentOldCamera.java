/*
 * Runs the OCR camera preview through the older android.hardware.Camera API. setUpCameraOutputs
 * briefly opens the back camera to pick a preview size close to the screen's aspect ratio.
 * openCamera then reopens it, sets focus, torch and metering, and starts the preview on
 * mTextureView. Each surface update captures a frame only when the one-permit semaphore is free,
 * and hands it to mOCRThreadPool. loadBitmap crops that frame with mInverseCroppingParams from
 * doOtherSizingMath, calls read(), and always returns the permit in its finally block.
 */
package com.belnovel.mobile.ocr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

@SuppressLint({"ValidFragment", "Deprecation"})
@TargetApi(Build.VERSION_CODES.KITKAT)
public class BelnovelOCRFragmentOldCamera extends BelnovelOCRFragment {

    private final static String LOG_TAG = "BelnovelOCRFragmentOld";

    // Camera.Area coordinates run from -1000 to 1000 on each axis, so left 0, top -1000, right
    // 1000, bottom 1000 covers the right half of the sensor frame at full height; the weight must
    // lie in 1..1000.
    private final static int METERING_AREA_CENTER = 0;
    private final static int METERING_AREA_TOP_EDGE = -1000;
    private final static int METERING_AREA_RIGHT_EDGE = 1000;
    private final static int METERING_AREA_BOTTOM_EDGE = 1000;
    private final static int METERING_WEIGHT = 500;
    private final static int ORIENTATION_DEGREES_PORTRAIT_CAMERA_AT_TOP = 90;
    // Preview sizes shorter than this, measured in the camera's landscape orientation, are never
    // chosen.
    private final static int MIN_LANDSCAPE_PREVIEW_HEIGHT = 480;
    // One permit means at most one frame is being captured or recognised at any time.
    private final static int NUMBER_OF_CONCURRENT_BITMAPS_TO_PROCESS = 1;

    // The same one-element list is given to both metering and focus, so changing it changes both.
    List<Camera.Area> mMeteringAreas = null;
    // the camera for this platform
    private Camera mCamera = null;
    // Stays 0 if no back-facing camera is reported.
    private int mCameraIndex = 0;
    // Built by doOtherSizingMath; getBitmap reads its output size and loadBitmap throws if it is
    // still null.
    private OCROutputImageParams mInverseCroppingParams = null;
    // Recreated on every successful openCamera, which resets the count to one permit.
    Semaphore mProcessBitmapMutex;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // get this one out of the way right away
        final View toRemove = view.findViewById(R.id.background_texture);
        ((ViewGroup) toRemove.getParent()).removeView(toRemove);
        // The background_texture view must exist in the layout, or the cast and removeView would
        // throw; it is removed before the superclass sets up the view.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Opens the selected {@link android.hardware.Camera}, configures it and starts the preview
     * on the texture view.
     */
    @Override
    protected synchronized void openCamera(final SurfaceTexture forSurfaceTexture) {
        // Once a reading has converged, the camera is not reopened.
        if (mConvergedRecord != null) {
            Log.d(LOG_TAG, "NOT opening camera, because a converged record was found");
            return;
        }
        // synchronize this on the object with cameraDevice
        if (forSurfaceTexture != null && mTextureView.isAvailable() && mCamera == null) {
            Log.d(LOG_TAG, "openCamera");
            // Threads are started before any frame can arrive, because
            // handleForegroundSurfaceUpdate submits work to mOCRThreadPool.
            startBackgroundThreads();
            mProcessBitmapMutex = new Semaphore(NUMBER_OF_CONCURRENT_BITMAPS_TO_PROCESS);
            // Must run before Camera.open here: it opens and releases the camera itself, leaves
            // mCamera null, sets mPreviewWidth/mPreviewHeight, and may throw if no size fits.
            setUpCameraOutputs();
            mCamera = Camera.open(mCameraIndex);
            mCamera.cancelAutoFocus();
            mCamera.setDisplayOrientation(ORIENTATION_DEGREES_PORTRAIT_CAMERA_AT_TOP);
            final Camera.Parameters cameraParams = mCamera.getParameters();
            cameraParams.setPreviewSize(mPreviewWidth, mPreviewHeight);
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            if (needFlash()) {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            setMeteringAndFocusAreas(cameraParams);
            mCamera.setParameters(cameraParams);
            try {
                // Uses the texture view's own surface rather than the argument; if this fails the
                // trace is printed and preview still starts.
                mCamera.setPreviewTexture(mTextureView.getSurfaceTexture());
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.startPreview();
        } else {
            Log.d(LOG_TAG, "not opening camera, because no surface or surface not available or already started");
        }
    }

    /**
     * Closes the current {@link android.hardware.Camera}.
     */
    @Override
    protected void closeCamera() {
        // synchronize this on the object with cameraDevice
        synchronized (this) {
            // Releasing and nulling mCamera is what lets a later openCamera pass its mCamera ==
            // null check.
            if (mCamera != null) {
                mCamera.stopPreview();
                try {
                    mCamera.setPreviewTexture(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @Override
    protected void doOtherSizingMath() {
        final Rect globalMapping = new Rect();
        mTextureView.getGlobalVisibleRect(globalMapping);
        // Fraction of the visible texture height above the viewfinder, e.g. top 300 over height
        // 1500 gives 0.2.
        final double topCropProportion = ((double) mViewfinderRectInScreenPixels.top) / ((double) globalMapping.height());

        double ratioToUse;
        // Landscape passes height/width and portrait passes width/height, e.g. 1280x720 gives
        // 0.5625 or about 1.778; the other arguments are identical.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ratioToUse = ((double) mPreviewHeight) / ((double) mPreviewWidth);
            mInverseCroppingParams = new OCROutputImageParams(mPeripheralParams,
                    ratioToUse,
                    mViewfinderRectInScreenPixels.width() / (double) mTextureView.getWidth(),
                    topCropProportion);
        } else {
            ratioToUse = ((double) mPreviewWidth) / ((double) mPreviewHeight);
            mInverseCroppingParams = new OCROutputImageParams(mPeripheralParams,
                    ratioToUse,
                    mViewfinderRectInScreenPixels.width() / (double) mTextureView.getWidth(),
                    topCropProportion);
        }
    }

    /**
     * Sets up member variables related to camera.
     */
    @Override
    protected void setUpCameraOutputs() {
        Log.d(LOG_TAG, "INIT setUpCameraOutputs");
        // first, determine which camera to get
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Every back-facing camera overwrites the index, so the last one found wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraIndex = i;
            }
        }
        Log.d(LOG_TAG, "Selected camera ID = " + mCameraIndex);
        // the camera is opened only briefly here to query its supported preview sizes
        mCamera = Camera.open(mCameraIndex);
        Camera.Parameters camParams = mCamera.getParameters();

        final Display disp = getActivity().getWindowManager().getDefaultDisplay();

        final Point actualScreenDims = new Point();
        disp.getRealSize(actualScreenDims);
        // Normalised to at least 1 so portrait and landscape screens compare alike, e.g. 1080x2340
        // gives about 2.167.
        double actualScreenAspectRatio = ((double) actualScreenDims.x) / ((double) actualScreenDims.y);

        if (actualScreenAspectRatio < 1) {
            actualScreenAspectRatio = 1 / actualScreenAspectRatio;
        }
        // let's say this value is how close we need to get to make a decent square texture
        double closeEnoughAspectRatio = actualScreenAspectRatio * 0.05;
        Log.d(LOG_TAG, "real screen size " + actualScreenDims.x + "w x " + actualScreenDims.y + "h");
        android.hardware.Camera.Size bestCandidate = null;
        // Among sizes at least 480 high whose ratio is within tolerance, the narrowest wins; on a
        // 1920x1080 screen, 1280x720 beats 1920x1080 because both are about 1.778.
        for (Camera.Size candidate : camParams.getSupportedPreviewSizes()) {
            if (candidate.height < MIN_LANDSCAPE_PREVIEW_HEIGHT) {
                continue;
            }
            if (Math.abs(((double) candidate.width) / ((double) candidate.height) - actualScreenAspectRatio) < closeEnoughAspectRatio) {
                if (bestCandidate == null || candidate.width < bestCandidate.width) {
                    bestCandidate = candidate;
                }
            }
        }
        if (bestCandidate != null) {
            Log.d(LOG_TAG, "best preview size " + bestCandidate.width + "w x " + bestCandidate.height + "h");
            mPreviewWidth = bestCandidate.width;
            mPreviewHeight = bestCandidate.height;
        } else {
            // The camera is released before throwing so it is not left open.
            mCamera.release();
            mCamera = null;
            throw new RuntimeException("no available preview size that is similar to actual screen size");
        }
        // rotate at this point, because everything is in landscape for now - rotate at the last moment
        mTextureView.setAspectRatio(mPreviewHeight, mPreviewWidth);

        mCamera.release();
        mCamera = null;
    }

    @Override
    protected boolean bitmapSourceIsAvailable() {
        return mTextureView.isAvailable();
    }

    @Override
    protected void getBitmap() {
        // The first call allocates at the output size, and later calls draw into that same bitmap,
        // so its size is fixed by the first capture.
        if (mBitmapFromView == null) {
            mBitmapFromView = mTextureView.getBitmap(mInverseCroppingParams.outputWidthForImageCapture, mInverseCroppingParams.outputHeightForImageCapture);
        } else {
            mTextureView.getBitmap(mBitmapFromView);
        }
    }

    @Override
    protected void handleForegroundSurfaceUpdate(final SurfaceTexture forSurfaceTexture) {
        // return immediately if told to do so - this is for performance reasons (we can only handle so many requests)
        if (mProcessBitmapMutex.tryAcquire()) {
            if (bitmapSourceIsAvailable()) {
                try {
                    getBitmap();
                    // The permit now belongs to loadBitmapRunnable, which returns it in
                    // loadBitmap's finally block.
                    mOCRThreadPool.execute(loadBitmapRunnable);
                } catch (Exception e) {
                    // Without this release a failed capture would block every later frame.
                    mProcessBitmapMutex.release();
                    e.printStackTrace();
                }
            } else {
                mProcessBitmapMutex.release();
                Log.w(LOG_TAG, "handleForegroundSurfaceUpdate but not available - ignoring");
            }
        }
    }

    // One instance is reused for every frame, and each run processes whatever mBitmapFromView
    // holds.
    protected final Runnable loadBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            loadBitmap();
        }
    };

    @Override
    protected void loadBitmap() {
        try {
            // The early returns here and the throw below still reach the finally release.
            if (mBitmapFromView == null) {
                Log.w(LOG_TAG, "loadBitmap got null bitmap from preview");
                return;
            }
            if (mBitmapFromView.getWidth() == 0) {
                Log.w(LOG_TAG, "loadBitmap got zero size bitmap from preview");
                return;
            }
            if (mInverseCroppingParams == null) {
                throw new IllegalStateException("loadBitmap with uninitialized mInverseCroppingParams");
            }
            // Crops a rectangle starting at leftCrop and topCrop, sized by the peripheral's input
            // dimensions; a rectangle outside the frame makes createBitmap throw, and the permit
            // is still released.
            mPrimaryBitmap = Bitmap.createBitmap(mBitmapFromView,
                    mInverseCroppingParams.leftCrop,
                    mInverseCroppingParams.topCrop,
                    mPeripheralParams.inputImageWidth,
                    mPeripheralParams.inputImageHeight);
            // Runs on the OCR thread while the permit is held, so no new frame is captured until
            // it returns.
            read();
        } finally {
            mProcessBitmapMutex.release();
        }
    }

    private void setMeteringAndFocusAreas(Camera.Parameters camParams) {
        // Each list is set only when the device reports support for at least one area of that
        // kind.
        if (camParams.getMaxNumMeteringAreas() > 0 || camParams.getMaxNumFocusAreas() > 0) {
            mMeteringAreas = new ArrayList<>();
            Rect areaRect2 = new Rect(METERING_AREA_CENTER, METERING_AREA_TOP_EDGE, METERING_AREA_RIGHT_EDGE, METERING_AREA_BOTTOM_EDGE);
            mMeteringAreas.add(new Camera.Area(areaRect2, METERING_WEIGHT));
            if (camParams.getMaxNumMeteringAreas() > 0) {
                Log.d(LOG_TAG, "added area metering");
                camParams.setMeteringAreas(mMeteringAreas);
            }
            if (camParams.getMaxNumFocusAreas() > 0) {
                Log.d(LOG_TAG, "added area focus");
                camParams.setFocusAreas(mMeteringAreas);
            }
        }
    }
}
