/*
 * Runs a camera preview for the read loop: opens the first back-facing camera and streams its
 * preview into two texture views, a visible one and a background one. Frames from the background
 * view are cropped and handed to read(). The path runs openCamera, then setUpCameraOutputs (which
 * picks the camera id and preview size), then onOpened, createCameraPreviewSession,
 * generateCaptureRequests, and finally CaptureSession.onConfigured, which starts the repeating
 * request or burst. Each background frame update then submits doOCRRunnable to the thread pool. A
 * one-permit semaphore keeps opening and closing the camera from overlapping, and the cropping
 * parameters from doOtherSizingMath must exist before the session is built.
 */
package com.belnovel.mobile.ocr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnovel.util.DebugBitmapSaver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("ValidFragment")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BelnovelOCRFragmentNewCamera extends BelnovelOCRFragment {

    private static final String LOG_TAG = "BelnovelOCRFragmentNew";

    /**
     * Second output surface, wrapping the background texture; generateCaptureRequests adds it as a
     * target of every request, so the camera fills the visible view and this one from the same
     * stream.
     */
    protected Surface mBackgroundSurface;

    private ImageView debugPreview;

    /**
     * Only frame updates matter here; the camera is opened elsewhere, so availability and size
     * changes need no action.
     */
    private final TextureView.SurfaceTextureListener mBackgroundSurfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the view release the SurfaceTexture itself once it is destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {

            // if we have no work to do, launch the read command!
            if((mOCRThreadPool != null) && (0 == mOCRThreadPool.getActiveCount())) {
                // A task is queued only while the pool reports no active task, so frames that
                // arrive during a running read are skipped instead of piling up in the queue.
                mOCRThreadPool.submit(doOCRRunnable);
            }

        }

    };

    protected AutoFitTextureView mTextureViewBackground;

    /**
     * Stays null until doOtherSizingMath runs; loadBitmap drops frames while it is null, and
     * createCameraPreviewSession dereferences it to size the background view.
     */
    private OCROutputImageParams mBackgroundCroppingParams = null;

    // grab the background preview bitmap, crop it and run OCR on it
    protected final Runnable doOCRRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on a pool thread, so the background view can be gone by now; getBitmap fills
            // mBitmapFromView and loadBitmap crops it and calls read().
            if (bitmapSourceIsAvailable()) {
                getBitmap();
                loadBitmap();
            } else {
                Log.w(LOG_TAG, "onSurfaceTextureUpdated but not available - ignoring");
            }
        }
    };

    protected CameraDevice mCameraDevice;

    private CameraCaptureSession mCaptureSession;

    protected String mCameraId;

    /**
     * Kept as a field so a subclass can go on setting keys and building more requests after this
     * class's generateCaptureRequests returns.
     */
    CaptureRequest.Builder builder;
    /**
     * A list of one request is sent with setRepeatingRequest; any other size is sent as a
     * repeating burst in list order.
     */
    protected List<CaptureRequest> mCaptureRequestList;

    protected Surface mSurface;


    /**
     * A {@link Semaphore} to prevent the app from exiting before closing the camera.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // Frees the permit taken by tryAcquire in openCamera, then stores the device before
            // building the session, because createCameraPreviewSession calls methods on
            // mCameraDevice.
            mCameraOpenCloseLock.release();
            mCameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Clearing mCameraDevice lets a later openCamera pass its "already open" check and
            // reopen the camera.
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            // Background threads are stopped only once the device reports that it is fully closed.
            stopBackgroundThreads();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            // On a device error the camera is released and the hosting activity is finished, if it
            // is still attached.
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
            Activity activity = getActivity();
            if (null != activity) {
                activity.finish();
            }
        }

    };

    /**
     * Synchronized so two callers cannot both pass the checks below and open the camera twice.
     * Both texture views must be available, because the session needs a surface from each of them.
     */
    @Override
    protected synchronized void openCamera(SurfaceTexture texture) {

        Log.v("TEST","OpenCamera called");
        // don't start up the camera once a converged record was found
        if(null != mConvergedRecord) {
            Log.d(LOG_TAG, "NOT opening camera, because a converged record was found");
            return;
        }

        // do not start up the camera if it is open, or not available
        if((null != mCameraDevice) || !mTextureView.isAvailable() || !mTextureViewBackground.isAvailable()) {
            return;
        }

        Log.d(LOG_TAG, "INIT openCamera size " + mTextureView.getWidth() + "x" + mTextureView.getHeight());

        // Must run before manager.openCamera, because it sets mCameraId and the preview size that
        // the session uses later.
        setUpCameraOutputs();
        CameraManager manager = (CameraManager) getActivity().getApplicationContext()
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2.5 seconds for the permit; the permit is given back by the device state
            // callback, or by the catch below if openCamera throws.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            manager.openCamera(mCameraId, mCameraDeviceStateCallback, null);
        } catch (CameraAccessException | SecurityException e) {
            // The open never started, so no callback will release the permit; it is released here
            // so a later attempt can take it.
            mCameraOpenCloseLock.release();
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }


    @Override
    protected void closeCamera() {
        try {
            // Holding the permit keeps this close from running while an open is still waiting for
            // its callback; the session is closed before the device that owns it.
            mCameraOpenCloseLock.acquire();
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The debug preview view must come from the inflated layout before it can be used.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        debugPreview = (ImageView) view.findViewById(R.id.debugPreview);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assigned before super.onViewCreated, since the superclass may set listeners or size
        // views that reach mTextureViewBackground through the overridden hooks.
        mTextureViewBackground = (AutoFitTextureView) view.findViewById(R.id.background_texture);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void doOtherSizingMath() {
        // Derives the background cropping parameters. For example, a 540 px wide viewfinder in a
        // 1080 px wide texture view gives a ratio of 0.5. A viewfinder top of 300 in a 1500 px
        // tall visible rect gives 0.2.
        Rect viewFinderRect = new Rect();
        mTextureView.getGlobalVisibleRect(viewFinderRect);

        double actualViewFinderRatio = mViewfinderRectInScreenPixels.width() / (double) mTextureView.getWidth();
        double topAdjustmentPercentage = mViewfinderRectInScreenPixels.top / (double) viewFinderRect.height();

        // The preview aspect ratio is inverted by orientation. For a 1280x720 preview, landscape
        // passes 720/1280 = 0.5625 and portrait passes 1280/720 ≈ 1.78.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBackgroundCroppingParams = new OCROutputImageParams(mPeripheralParams,
                    mPreviewHeight / (double) mPreviewWidth, actualViewFinderRatio, topAdjustmentPercentage);
            Log.v("TEST", "PARAMS -- Landscape calc for actual view finder ratio: (" +
                    mViewfinderRectInScreenPixels.width() + " / " + mTextureView.getWidth() + ")");
        } else {
            mBackgroundCroppingParams = new OCROutputImageParams(mPeripheralParams,
                    mPreviewWidth / (double) mPreviewHeight, actualViewFinderRatio, topAdjustmentPercentage);
            Log.v("TEST", "PARAMS -- Non-Landscape calc for actual view finder ratio: (" +
                    mViewfinderRectInScreenPixels.width() + " / " + mTextureView.getWidth() + ")");
        }
    }

    @Override
    protected void writeDebugImages() {
        super.writeDebugImages();
        // Saves the uncropped background frame under the same timestamp as the superclass images,
        // with a "-pre-crop" suffix.
        DebugBitmapSaver.save(mTextureViewBackground.getBitmap(),mTimeOfRecentBitmapCreation + "-pre-crop");
    }

    /**
     * Sets up member variables related to camera.
     */
    @Override
    protected void setUpCameraOutputs() {
        // Takes the first camera that is not front-facing and has a stream configuration map, then
        // returns. If no camera qualifies, mCameraId is left unchanged.
        CameraManager manager = (CameraManager) getActivity().getApplicationContext()
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics
                        = manager.getCameraCharacteristics(cameraId);

                // Front facing cameras are skipped.
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // facing is an Integer compared with an int, so a null value would unbox into a
                // NullPointerException, which the handler below catches.
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // The largest available size gives the aspect ratio for the preview.
                Size largest = Collections.max(
                        Arrays.asList(map.getOutputSizes(SurfaceTexture.class)),
                        new CompareSizesByArea());

                Size[] possibleSizes = map.getOutputSizes(SurfaceTexture.class);


                // Writes mPreviewWidth and mPreviewHeight, which the aspect ratio below and the
                // later buffer sizes read.
                chooseOptimalSize(possibleSizes, largest);

                // We fit the aspect ratio of TextureView to the size of preview we picked.
                if(getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) {
                    mTextureView.setAspectRatio(mPreviewWidth, mPreviewHeight);
                } else {
                    // In portrait the two sides are swapped so the view's longer side runs along
                    // the screen's height.
                    mTextureView.setAspectRatio(mPreviewHeight, mPreviewWidth);
                }

                mCameraId = cameraId;

                return;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();

        } catch (NullPointerException e) {
            // Currently an NPE is thrown when the Camera2API is used but not supported on the
            // device this code runs.
            e.printStackTrace();
            Toast.makeText(getActivity().getApplicationContext(), "This device doesn't support Camera2 API.",
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Keeps the sizes that match the reference aspect ratio and are at least as wide as the
     * texture view's longer side, then takes the smallest of them. With a largest size of
     * 4000x3000 and a 1080x1920 view, 1920x1440 passes (1920*3000/4000 = 1440), 1920x1080 fails on
     * ratio, and 1600x1200 fails on width. The ratio test uses integer division.
     */
    private void chooseOptimalSize(Size[] choices, Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface

        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        List<Size> bigEnough = new ArrayList<Size>();
        int textureWidth = Math.max(this.mTextureView.getWidth(), this.mTextureView.getHeight());

        for (Size option : choices) {
            if (option.getHeight() == option.getWidth() * h / w && option.getWidth() >= textureWidth) {
                // fit inside the larger dimension of the screen
                bigEnough.add(option);
            }
        }


        Size result;
        // Pick the smallest of those, assuming we found any
        if (bigEnough.size() > 0) {
            result = Collections.min(bigEnough, new CompareSizesByArea());

        } else {
            Log.w(LOG_TAG, "Couldn't find any suitable preview size");
            // When nothing qualifies, the first size the camera reports is used.
            result = choices[0];
        }

        Log.d(LOG_TAG, "preview desiredWidth from chooseOptimalSize " + result.getWidth() + " desiredHeight " + result.getHeight());

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(LOG_TAG, "overriding preview size for Lollipop");
            // On API 22 and above, the size computed above is replaced by the preferred constants
            // and is only logged.
            result = new Size(PIXEL_WIDTH_PREFERRED, PIXEL_HEIGHT_PREFERRED);
        }

        mPreviewWidth = result.getWidth();
        mPreviewHeight = result.getHeight();
        Log.d(LOG_TAG, "using preview desiredWidth " + mPreviewWidth + "x" + mPreviewHeight);

    }

    // Compares two {@code Size}s based on their areas.
    static class CompareSizesByArea implements Comparator<Size> {

        /**
         * Long.signum turns the difference of areas into -1, 0 or 1. For example, 1920x1080
         * (2,073,600) against 1280x720 (921,600) gives 1.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    @Override
    protected void setTextureListeners() {
        super.setTextureListeners();
        // The background view gets its own listener, and that listener is what drives the
        // per-frame read loop.
        mTextureViewBackground.setSurfaceTextureListener(mBackgroundSurfaceTextureListener);
    }

    @Override
    protected void cancelTextureListeners() {
        super.cancelTextureListeners();
        mTextureViewBackground.setSurfaceTextureListener(null);
    }

    /**
     * Only the background view is checked, because it is the only source of frames for the read
     * loop.
     */
    @Override
    protected boolean bitmapSourceIsAvailable() {
        return mTextureViewBackground.isAvailable();
    }

    @Override
    protected void getBitmap() {
        // Copies the current background frame into a new bitmap; this runs on the pool thread, not
        // the UI thread.
        mBitmapFromView = mTextureViewBackground.getBitmap();
    }

    @Override
    protected void loadBitmap() {
        if(null == mBitmapFromView) {
            Log.w(LOG_TAG, "loadBitmap got null bitmap from preview");
            return;
        }

        if(mBitmapFromView.getWidth() == 0) {
            Log.w(LOG_TAG, "loadBitmap got zero size bitmap from preview");
            return;
        }

        if(mBackgroundCroppingParams == null) {
            Log.w(LOG_TAG, "loadBitmap with uninitialized cropping params");
            return;
        }

        // Crops at the offsets from mBackgroundCroppingParams, using the size from
        // mPeripheralParams. Bitmap.createBitmap throws if that rectangle extends past the source
        // frame.
        mPrimaryBitmap = Bitmap.createBitmap(
                mBitmapFromView,
                mBackgroundCroppingParams.leftCrop,
                mBackgroundCroppingParams.topCrop,
                mPeripheralParams.inputImageWidth,
                mPeripheralParams.inputImageHeight
        );

        // Hands the cropped mPrimaryBitmap to the superclass read step.
        read();
    }



    // maps the crop rectangle onto the sensor's active array, taking the sensor rotation into account
    protected MeteringRectangle generateAreaOfInterest(Rect activeSize) {
        // Returns null when there is no crop rect; callers then set no focus or exposure regions.
        if(null == mCropRectInScreenPixels) {
            // we need this to generate our map
            Log.e(LOG_TAG,"null picture area of interest, using auto focus and metering areas");
            return null;
        } else {

            Rect areaOfInterest = null;
            Log.d(LOG_TAG,"Camera rotation: " + mRotation);
            switch(mRotation) {
                // At 90 degrees, the crop's vertical span, measured against the preview width,
                // becomes a horizontal span on the sensor across its full height. For example,
                // with mPreviewWidth 1280, top 320, bottom 640 and an active width of 4000, this
                // gives left 1000 and right 2000.
                case 90:
                    areaOfInterest = new Rect(
                            (int) Math.round((mCropRectInScreenPixels.top / (double) mPreviewWidth) * activeSize.width()),
                            0,
                            (int) Math.round((mCropRectInScreenPixels.bottom / (double) mPreviewWidth) * activeSize.width()),
                            activeSize.height()
                    );
                    break;

                // Mirrors the 90 degree case. The same numbers give left (1280-640)/1280*4000 =
                // 2000 and right 3000.
                case 270:
                    areaOfInterest = new Rect(
                            (int) Math.round(((mPreviewWidth - mCropRectInScreenPixels.bottom) / (double) mPreviewWidth) * activeSize.width()),
                            0,
                            (int) Math.round(((mPreviewWidth - mCropRectInScreenPixels.top) / (double) mPreviewWidth) * activeSize.width()),
                            activeSize.height()
                    );
                    break;

                case 180:
                    areaOfInterest = new Rect(
                            0,
                            (int) Math.round(((mPreviewHeight - mCropRectInScreenPixels.bottom) / (double) mPreviewHeight) * activeSize.height()),
                            activeSize.width(),
                            (int) Math.round(((mPreviewHeight - mCropRectInScreenPixels.top) / (double) mPreviewHeight) * activeSize.height())
                    );
                    break;

                case 0:
                // Orientations not listed are treated like 0: the crop's vertical span over the
                // preview height, mapped onto a full-width band of the sensor.
                default:
                    areaOfInterest = new Rect(
                            0,
                            (int) Math.round((mCropRectInScreenPixels.top / (double) mPreviewHeight) * activeSize.height()),
                            activeSize.width(),
                            (int) Math.round((mCropRectInScreenPixels.bottom / (double) mPreviewHeight) * activeSize.height())
                    );
                    break;
            }

            Log.d(LOG_TAG, "L: " + areaOfInterest.left + " R: " + areaOfInterest.right + " T: " + areaOfInterest.top + " B: " + areaOfInterest.bottom);

            // error avoidance
            areaOfInterest.left = Math.max(0,areaOfInterest.left);
            areaOfInterest.right = Math.max(0,areaOfInterest.right);
            areaOfInterest.top = Math.max(0,areaOfInterest.top);
            areaOfInterest.bottom = Math.max(0,areaOfInterest.bottom);

            // 1000 is the highest weight a MeteringRectangle accepts.
            return new MeteringRectangle(areaOfInterest, 1000);
        }
    }


    /**
     * Needs mCameraDevice, mSurface and mBackgroundSurface, all of which
     * createCameraPreviewSession sets before calling this method. The result goes into builder and
     * mCaptureRequestList.
     */
    protected void generateCaptureRequests() {

        try {
            builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            builder.addTarget(mSurface);

            builder.addTarget(mBackgroundSurface);

            CameraManager manager = (CameraManager) getActivity().getApplicationContext()
                    .getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);


            // The result of the support check is only logged and changes nothing.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (null != map && map.isOutputSupportedFor(mSurface)) {
                    Log.d(LOG_TAG, "OUTPUTSUPPORT true");
                } else {
                    Log.d(LOG_TAG, "OUTPUTSUPPORT false");
                }
            }

            Integer sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Must be set before generateAreaOfInterest runs below, since that method switches on
            // mRotation; a missing value is treated as 0.
            mRotation = null == sensorOrientation ? 0 : sensorOrientation;

            Log.d(LOG_TAG,"Camera sensor orientation: " + mRotation);

            Integer maxExposureRegionsValue = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            int maxExposureRegions;
            if (null == maxExposureRegionsValue) {
                maxExposureRegions = 0;
            } else {
                maxExposureRegions = maxExposureRegionsValue;
            }

            Log.d(LOG_TAG, "max exposure regions = " + maxExposureRegions);

            Integer maxFocusRegionsValue = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            int maxFocusRegions;
            if (null == maxFocusRegionsValue) {
                maxFocusRegions = 0;
            } else {
                maxFocusRegions = maxFocusRegionsValue;
            }

            Log.d(LOG_TAG, "max focus regions = " + maxFocusRegions);


            // Regions are set only where the camera reports support for at least one of them and
            // an area was produced; focus and exposure share the same array.
            if(maxExposureRegions > 0 || maxFocusRegions > 0) {
                MeteringRectangle areaOfInterest = generateAreaOfInterest(
                        cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                );

                MeteringRectangle[] rectArray = {areaOfInterest};

                if (maxFocusRegions > 0 && null != areaOfInterest) {
                    builder.set(CaptureRequest.CONTROL_AF_REGIONS, rectArray);
                }

                if (maxExposureRegions > 0 && null != areaOfInterest) {
                    builder.set(CaptureRequest.CONTROL_AE_REGIONS, rectArray);
                }
            }

            Log.d(LOG_TAG,"Camera hardware level = " + String.valueOf(cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)));

            // Uses the preview template but marks the intent as still capture, with auto control,
            // auto exposure and continuous-picture focus.
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // Torch mode keeps the flash on for every frame of the repeating request.
            if(needFlash()) {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }

            builder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(mRotation));
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            CaptureRequest mRepeatCaptureRequest = builder.build();

            // A single repeating request; subclasses may replace this list.
            mCaptureRequestList = new ArrayList<CaptureRequest>();
            mCaptureRequestList.add(mRepeatCaptureRequest);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }



    private void createCameraPreviewSession() {
        Log.d(LOG_TAG, "INIT createCameraPreviewSession");

        Log.d(LOG_TAG, "TEXTUREAVAIL about to get surface texture from texture view");

        // Both views were found available in openCamera, so their textures are read here without
        // null checks.
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        SurfaceTexture textureBackground = mTextureViewBackground.getSurfaceTexture();


        // We configure the size of default buffer to be the size of camera preview we want.
        Log.d(LOG_TAG, "setDefaultBufferSize " + mPreviewWidth + "x" + mPreviewHeight);
        // The visible buffer gets the preview size chosen in chooseOptimalSize.
        texture.setDefaultBufferSize( mPreviewWidth, mPreviewHeight);


        // The background view is sized to the capture output from the cropping parameters, while
        // its buffer stays at the preview size; this reads mBackgroundCroppingParams, which
        // doOtherSizingMath must already have set.
        mTextureViewBackground.setAspectRatio(mBackgroundCroppingParams.outputWidthForImageCapture,
                mBackgroundCroppingParams.outputHeightForImageCapture);
        ViewGroup.LayoutParams params = mTextureViewBackground.getLayoutParams();
        params.width = mBackgroundCroppingParams.outputWidthForImageCapture;
        params.height = mBackgroundCroppingParams.outputHeightForImageCapture;
        textureBackground.setDefaultBufferSize(mPreviewWidth,mPreviewHeight);


        // These are the output Surfaces we need to start preview.
        mSurface = new Surface(texture);
        mBackgroundSurface = new Surface(textureBackground);

        // Requests are built before the session exists, so mCaptureRequestList is ready when
        // onConfigured runs.
        generateCaptureRequests();


        // Both surfaces must be listed, because every request targets both. A null handler
        // delivers the callbacks on the calling thread's looper.
        try {
            Log.d(LOG_TAG, "INIT createCaptureSession");
            // Create a CameraCaptureSession for camera preview.
            mCameraDevice.createCaptureSession(Arrays.asList(mSurface,mBackgroundSurface),
                    new CaptureSession(),
                    null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // ignored
        }



    }

    private class CaptureSession extends CameraCaptureSession.StateCallback {

        CaptureSession() {
            super();

        }

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {

            // The camera is already closed
            if (null == mCameraDevice) {
                return;
            }

            // When the session is ready, we start displaying the preview.
            mCaptureSession = session;
            try {

                // A single request repeats as is; a longer list repeats as a burst, sent in order
                // and then started again.
                if(1 == mCaptureRequestList.size()) {
                    Log.d(LOG_TAG, "INIT setRepeatingRequest");
                    mCaptureSession.setRepeatingRequest(mCaptureRequestList.get(0),null, null);

                } else {
                    Log.d(LOG_TAG, "INIT setRepeatingBurst");
                    mCaptureSession.setRepeatingBurst(mCaptureRequestList, null, null);
                }



            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
            // Only logged: no request is started, so no frames arrive and the read loop stays
            // idle.
            Log.e(LOG_TAG, "Configure failed");
        }

    }
}
