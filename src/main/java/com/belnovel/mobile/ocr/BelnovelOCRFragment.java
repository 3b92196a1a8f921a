package com.belnovel.mobile.ocr;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnovel.util.DebugBitmapSaver;
import com.belnovel.mobile.record.Record;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class BelnovelOCRFragment extends Fragment{
    private static final String LOG_TAG = "BelnovelOCRFragment";

    protected static final int PIXEL_WIDTH_PREFERRED = 1280;
    protected static final int PIXEL_HEIGHT_PREFERRED = 720;
    protected static final float ANDROID_FLASH_THRESHOLD = (float)0.1;

    private static final int RED_BYTE = 0;
    private static final int GREEN_BYTE = 1;
    private static final int BLUE_BYTE = 2;
    private static final int BYTES_IN_RGB = 3;

    private static final int OCR_PERIPHERAL_TYPE_OMRON_7_SERIES_BPM = 0;
    private static final int OCR_PERIPHERAL_TYPE_OMRON_10_SERIES_BPM = 4;

    /**
     * conversion from screen rotation to JPEG orientation
     */
    protected static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Convert from device rotation to image rotation
     */
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * receives OCR results
     */
    protected WeakReference<BelnovelOCRResultListener> wResultListener = new WeakReference<BelnovelOCRResultListener>(null);

    protected OCRPeripheral mPeripheral = null;
    /**
     * receives {@link #mPrimaryBitmap} to perform OCR on
     */
    protected final BlockingQueue<Runnable> mOCRWorkQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * true when native module debug output and debug images are wanted
     */
    protected boolean isDebug = true;
    /**
     * image data to run OCR on
     */
    protected Bitmap mPrimaryBitmap;
    /**
     * receives the decorated debug image from the native module
     */
    protected Bitmap mDebugBitmap;

    /**
     * rotation for image capture
     */
    protected int mRotation = 0;
    /**
     * determined as aspect ratio after proper rotation is applied
     * @see #mRotation
     */
    protected int mPreviewWidth;
    /**
     * determined as aspect ratio after proper rotation is applied
     * @see #mRotation
     */
    protected int mPreviewHeight;

    /**
     * the screen area to be reported to user
     * based on average camera distance from patient and viewfinder size
     */
    protected Rect mViewfinderRectInScreenPixels = null;

    /**
     * the screen area that will be passed to the image processing module based on the viewfinder rect and the preview pixel size
     * @see com.belnovel.mobile.ocr.BelnovelOCRFragment#mViewfinderRectInScreenPixels
     */
    protected Rect mCropRectInScreenPixels = null;

    /**
     * view that marks the viewfinder area on screen
     */
    protected FrameLayout mViewfinderContainer = null;

    /**
     * shows the peripheral overlay image on top of the camera preview
     */
    protected ImageView mOverlayImageView = null;

    /**
     * an ID for debug logging
     */
    long mTimeOfRecentBitmapCreation;

    protected ThreadPoolExecutor mOCRThreadPool = null;

    protected ExecutorService mPartialResultCallbackExecutor = null;

    Bitmap mBitmapFromView = null;
    /**
     * handles changes in the texture view's surface
     */
    protected final TextureView.SurfaceTextureListener mSurfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            Log.i(LOG_TAG, "INIT onSurfaceTextureAvailable");
            setViewfinderRectAndCropRect();
            doOtherSizingMath();

            addViewfinder();
            openCamera(texture);
        }

        /**
         * drops the cached view bitmap when the surface size changes
         */
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            Log.i(LOG_TAG, "INIT onSurfaceTextureSizeChanged");
            mBitmapFromView = null;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            handleForegroundSurfaceUpdate(texture);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

    };

    protected void handleForegroundSurfaceUpdate(SurfaceTexture texture) {
        // default does nothing
    }

    /**
     * record from the most recent converged reading
     */
    Record mConvergedRecord = null;

    /**
     * Fragments need a public no-arg constructor; also checks access to the OCR feature.
     */
    public BelnovelOCRFragment() {
        super();
        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        }
    }

    protected abstract void setUpCameraOutputs();

    protected abstract void openCamera(SurfaceTexture texture);

    protected abstract void closeCamera();

    /**
     * implementing this method provides the {@link Bitmap} for OCR
     */
    protected abstract void getBitmap();

    protected abstract boolean bitmapSourceIsAvailable();

    protected abstract void loadBitmap();

    protected boolean needFlash() {
        if (mPeripheralParams == null) {
            throw new IllegalStateException("need peripheral params before deciding on flash level");
        }

        return mPeripheralParams.flashBrightness > ANDROID_FLASH_THRESHOLD;
    }
    /**
     * notify module whether in debug
     * @param mOn true iff module debugging output is desired
     */
    final void setDebugMode(boolean mOn) {
        isDebug = mOn;
        if (isDebug) {
            Module7Interface.setNativeModuleDebugModeOn();
        }
        else {
            Module7Interface.setNativeModuleDebugModeOff();
        }
    }

    /**
     * initializes the image processing module for the peripheral provided
     * @param mPeripheral peripheral type
     */
    final void setPeripheral(OCRPeripheral mPeripheral, int[] units) {
        if (mPeripheral == null) {
            throw new IllegalArgumentException("null OCR peripheral provided to Fragment");
        }
        this.mPeripheral = mPeripheral;

        if (units == null) {
            mPeripheralParams = Module7Interface.setDefaultParameters(this.mPeripheral.getOcrPeripheralType());
        }
        else {
            mPeripheralParams = Module7Interface.setParametersWithUnits(
                    this.mPeripheral.getOcrPeripheralType(),
                    units
            );
        }

        if (isDebug) {
            Module7Interface.setNativeModuleDebugModeOn();
        }
        else {
            Module7Interface.setNativeModuleDebugModeOff();
        }

        Module7Interface.disableConvergenceTimeout();
    }

    /**
     * @param mListener will receive {@link com.belnovel.mobile.ocr.BelnovelOCRResultListener#didProcessResult(VitalSnapResult)}
     *                  callbacks
     */
    final void setResultListener(BelnovelOCRResultListener mListener) {
        wResultListener = new WeakReference<BelnovelOCRResultListener>(mListener);
    }

    /**
     * parameters for the current peripheral from the native module
     */
    protected OCRPeripheralParams mPeripheralParams = null;

    protected void setViewfinderRectAndCropRect() {
        if (mTextureView == null) {
            throw new IllegalStateException("must have texture view before calculating rects");
        }

        Rect mTempTextureViewRect = new Rect();
        mTextureView.getGlobalVisibleRect(mTempTextureViewRect);
        double mTVWidth = mTempTextureViewRect.width();
        double mTVHeight = mTempTextureViewRect.height();
        // the crop rect must fit in the upper half of the texture view
        double mMaximumViewfinderTop = mTVHeight / 2;

        // zoom of 1 means viewfinder is full width
        double mViewfinderWidth = mPeripheralParams.widthOfViewfinderVsScreen * mTVWidth;
        double mViewfinderHeight = mViewfinderWidth / mPeripheralParams.viewfinderAspectRatio;

        // match viewfinder to image model with same width
        double mInputImageAspectRatio = (double)mPeripheralParams.inputImageWidth / mPeripheralParams.inputImageHeight;
        // determine resulting top and bottom padding due to matching viewfinder to correct aspect
        // ratio image.
        // viewfinder padding should be equivalent to crop rect padding
        double mInputImageWidth = mViewfinderWidth / mPeripheralParams.widthOfViewfinderVsInputImage;
        double mInputImageHeight = mInputImageWidth / mInputImageAspectRatio;

        double mViewfinderTopEdge = mTVHeight * mPeripheralParams.viewfinderTopEdgeAsPercentOfWindow;
        double mCropRectTopEdge = mViewfinderTopEdge - ((mInputImageHeight - mViewfinderHeight) / 2);

        // translate viewfinder to viewable area
        if (mCropRectTopEdge < 0) {
            mViewfinderTopEdge -= mCropRectTopEdge;
            mCropRectTopEdge = 0;
        }
        if (mCropRectTopEdge + mInputImageHeight > mMaximumViewfinderTop) {
            // shrink the viewfinder

            double mObjectShrinkFraction = (mMaximumViewfinderTop - mCropRectTopEdge) / mInputImageHeight;

            mInputImageHeight *= mObjectShrinkFraction;
            mInputImageWidth *= mObjectShrinkFraction;
            mViewfinderHeight *= mObjectShrinkFraction;
            mViewfinderWidth *= mObjectShrinkFraction;
        }

        // shrink box if too many pixels
        // this check also has to be done again if paddings are shrunk
        // set crop rect top to filler width (pixels) , centered horizontally
        if (mInputImageWidth > mTVWidth) {

            double mObjectShrinkFraction = mTVWidth / mInputImageWidth;
            mInputImageHeight *= mObjectShrinkFraction;
            mInputImageWidth *= mObjectShrinkFraction;
            mViewfinderHeight *= mObjectShrinkFraction;
            mViewfinderWidth *= mObjectShrinkFraction;
            // mCropRectTopEdge is candidate for shrinkage
            // but not checked because if screen is wide enough for full vertical then it is certain to be extra wide
        }

        int mViewfinderLeftEdge = (int)Math.round((mTVWidth - mViewfinderWidth) / 2);
        mViewfinderRectInScreenPixels = new Rect();
        mViewfinderRectInScreenPixels.left = mViewfinderLeftEdge;
        mViewfinderRectInScreenPixels.right = (int)Math.round(mTVWidth - mViewfinderLeftEdge);
        mViewfinderRectInScreenPixels.top = (int)Math.round(mViewfinderTopEdge);
        mViewfinderRectInScreenPixels.bottom = mViewfinderRectInScreenPixels.top + (int)Math.round(mViewfinderHeight);

        int mCropLeftEdge = (int)Math.round((mTVWidth - mInputImageWidth) / 2);

        mCropRectInScreenPixels = new Rect();
        mCropRectInScreenPixels.left = mCropLeftEdge;
        mCropRectInScreenPixels.right = (int)Math.round(mTVWidth - mCropLeftEdge);
        mCropRectInScreenPixels.top = (int)Math.round(mCropRectTopEdge);
        mCropRectInScreenPixels.bottom = mCropRectInScreenPixels.top + (int)Math.round(mInputImageHeight);
    }

    /**
     * handles lifecycle aspects of a reading
     */
    private void startOCR() {

        mOverlayImageView.setVisibility(View.VISIBLE);
        startBackgroundThreads();
        openCamera(mTextureView.getSurfaceTexture());
        setTextureListeners();
    }

    void stopOCR() {
        cancelTextureListeners();
        closeCamera();

        if (!isDebug || mPrimaryBitmap == null) {
            mOverlayImageView.post(new Runnable() {
                @Override
                public void run() {
                    mOverlayImageView.setVisibility(View.GONE);
                }
            });
        }
    }

    void restartOCR() {
        mConvergedRecord = null;
        startOCR();
    }

    protected void addSteganographyToBitmap(Bitmap mBitmap) {
        // get the steganography data from JNI and add to segmented image
        OCRSteganographyInfo mStegInfo = Module7Interface.getSteganographyBytes();
        int mOutputPixelIndexNumber;
        for (int mii = 0; mii < mStegInfo.byteCount; mii++) {
            // three data bytes go into each pixel, one per color channel
            int mDataByte = mii / 3;
            int mInjectionXCoordinate = mDataByte + mStegInfo.xCoordVsTopLeft;
            int mInjectionYCoordinate = mStegInfo.yCoordVsTopLeft;
            int mColorPlaceholderIndex = mBitmap.getPixel(
                    mInjectionXCoordinate,
                    mInjectionYCoordinate
            );

            // negative byte values are shifted up by 256
            int mColorValue = mStegInfo.bytes[mii];
            if (mColorValue < 0) {
                mColorValue = 256 + mColorValue;
            }

            switch (mii % 3) {
                case RED_BYTE:
                    mOutputPixelIndexNumber = Color.argb(
                            Color.alpha(Color.WHITE),
                            mColorValue,
                            Color.green(mColorPlaceholderIndex),
                            Color.blue(mColorPlaceholderIndex)
                    );
                    break;
                case GREEN_BYTE:
                    mOutputPixelIndexNumber = Color.argb(
                            Color.alpha(Color.WHITE),
                            Color.red(mColorPlaceholderIndex),
                            mColorValue,
                            Color.blue(mColorPlaceholderIndex)
                    );
                    break;
                case BLUE_BYTE:
                    mOutputPixelIndexNumber = Color.argb(
                            Color.alpha(Color.WHITE),
                            Color.red(mColorPlaceholderIndex),
                            Color.green(mColorPlaceholderIndex),
                            mColorValue
                    );
                    break;
                default:
                    mOutputPixelIndexNumber = 0;
                    break;
            }

            mBitmap.setPixel(
                    mInjectionXCoordinate,
                    mInjectionYCoordinate,
                    mOutputPixelIndexNumber
            );
        }
    }

    protected void addViewfinder() {
        if (mViewfinderContainer == null) {
            throw new IllegalStateException("tried to adjust viewfinder when no relevant view available");
        }

        Rect textureViewRect = new Rect();
        mTextureView.getGlobalVisibleRect(textureViewRect);

        final int viewWidth = textureViewRect.width();
        final int viewHeight = textureViewRect.height();

        RelativeLayout parentViewGroup = (RelativeLayout)mTextureView.getParent();
        // this is where the left side of the viewfinder should be in relation to global coordinates.
        final int leftSpacing = (int)Math.round((parentViewGroup.getWidth() - viewWidth) / 2.0);
        final int topSpacing = (int)Math.round((parentViewGroup.getHeight() - viewHeight) / 2.0);

        boolean showViewfinder = true;

        final String mOverlayName = mPeripheral.getOverlayImagePath();
        InputStream bitmapStream = null;

        try {
            bitmapStream = getActivity().getAssets().open(mOverlayName);

            Bitmap bitmapOfOverlay = BitmapFactory.decodeStream(bitmapStream);
            double overlayScaleFactor = mPeripheral.getOverlayScaleFactor();
            Bitmap finalOverlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas spotCanvas = new Canvas(finalOverlayBitmap);

            double overlayPlacementX = mViewfinderRectInScreenPixels.left + (mViewfinderRectInScreenPixels.width() / 2d);
            double overlayPlacementY = mViewfinderRectInScreenPixels.top + (mViewfinderRectInScreenPixels.height() / 2d);

            double overlayHeight = mViewfinderRectInScreenPixels.height() * overlayScaleFactor;
            double overlayWidth = bitmapOfOverlay.getWidth() * (overlayHeight / bitmapOfOverlay.getHeight());

            double overlayPlacementXToDraw = overlayPlacementX - overlayWidth / 2;
            double overlayPlacementYToDraw = overlayPlacementY - overlayHeight / 2;
            double overlayPlacementXToDrawFurthest = overlayPlacementXToDraw + overlayWidth;
            double overlayPlacementYToDrawFurthest = overlayPlacementYToDraw + overlayHeight;

            Paint somePaint = new Paint();
            somePaint.setFilterBitmap(true);
            spotCanvas.drawBitmap(
                    bitmapOfOverlay,
                    null,
                    new Rect(
                            (int) Math.round(overlayPlacementXToDraw),
                            (int) Math.round(overlayPlacementYToDraw),
                            (int) Math.round(overlayPlacementXToDrawFurthest),
                            (int) Math.round(overlayPlacementYToDrawFurthest)
                    ),
                    somePaint
            );

            getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewGroup.LayoutParams imageViewParams = mOverlayImageView.getLayoutParams();
                                                imageViewParams.width = viewWidth;
                                                imageViewParams.height = viewHeight;
                                                mOverlayImageView.setLayoutParams(imageViewParams);
                                                mOverlayImageView.setImageBitmap(finalOverlayBitmap);
                                                mOverlayImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                            }
                                        }
            );
            bitmapStream.close();

        }
        catch (IOException mExcept) {
            Log.w(LOG_TAG, "Did not find overlay asset so using viewfinder rect - was looking for:" + mOverlayName);
            showViewfinder = true;
        }

        // the viewfinder rect is shown when no overlay asset was found, or in debug mode
        final boolean SHOW_VIEWFINDER = (showViewfinder && bitmapStream == null) || isDebug;

        getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewGroup.MarginLayoutParams mVFParams = (ViewGroup.MarginLayoutParams) mViewfinderContainer.getLayoutParams();
                                            mVFParams.width = mViewfinderRectInScreenPixels.width();
                                            mVFParams.height = mViewfinderRectInScreenPixels.height();
                                            // translate leftEdge indicator to relevant sub region of screen
                                            mVFParams.setMargins(
                                                    mViewfinderRectInScreenPixels.left + leftSpacing,
                                                    mViewfinderRectInScreenPixels.top + topSpacing,
                                                    0,
                                                    0
                                            );
                                            mViewfinderContainer.setVisibility(SHOW_VIEWFINDER ? View.VISIBLE : View.GONE);
                                        }
                                    }
        );
    }

    /**
     * additional operations dependent on quantities not calculated until after the first surface
     * update from the camera
     */
    protected void doOtherSizingMath() {
        // do nothing by default- override if additional sizing data must be calculated after camera
        // is opened or surface updates
    }


    /**
     * Starts the OCR thread pool and the result callback executor, stopping any that still run.
     */
    protected void startBackgroundThreads() {
        Log.d(LOG_TAG, "INIT startBackgroundThreads");
        stopBackgroundThreads();

        mOCRThreadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                mOCRWorkQueue);

        mOCRThreadPool.prestartAllCoreThreads();
        mPartialResultCallbackExecutor = Executors.newSingleThreadExecutor();

    }

    /**
     * Stops the OCR thread pool and the result callback executor.
     */
    protected void stopBackgroundThreads() {
        Log.d(LOG_TAG, "stopBackgroundThreads");

        if(mOCRThreadPool != null) {
            try {
                mOCRThreadPool.shutdown();
                mOCRThreadPool.awaitTermination(1, TimeUnit.SECONDS);
                mOCRThreadPool = null;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        if(mPartialResultCallbackExecutor != null) {
            try {
                mPartialResultCallbackExecutor.shutdown();
                mPartialResultCallbackExecutor.awaitTermination(1, TimeUnit.SECONDS);
                mPartialResultCallbackExecutor = null;

            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * loads {@link #mPrimaryBitmap} into
     * native memory for OCR with additional metadata. Stops
     * UI if reading converges.
     *
     */
    protected void read()
    {
        if (mPrimaryBitmap.getWidth() != mPeripheralParams.inputImageWidth || mPrimaryBitmap.getHeight() != mPeripheralParams.inputImageHeight) {
            Log.e(LOG_TAG, "Wrong cropped bitmap size " + mPrimaryBitmap.getWidth() + "," + mPrimaryBitmap.getHeight() + " should be " + mPeripheralParams.inputImageWidth  + "," + mPeripheralParams.inputImageHeight);
            throw new IllegalStateException("Invalid crop size");
        }

        Module7Interface.loadBitmapArrays(mPrimaryBitmap);

        final VitalSnapResult vitalSnapResult = Module7Interface.doOCR();
        if (!Module7Interface.shouldContinueVitalSnapResult(vitalSnapResult)) { // convergence
            stopOCR();

            final Record listenerRecord = vitalSnapResult.toRecord(mPeripheral);
            mConvergedRecord = listenerRecord;
            Log.d(LOG_TAG, "converged record set");
            if (listenerRecord != null) {
                if (mPartialResultCallbackExecutor != null) {
                    mPartialResultCallbackExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            BelnovelOCRResultListener mListener = wResultListener.get();
                            if (mListener != null) {

                                mListener.didProcessResult(vitalSnapResult);

                                addSteganographyToBitmap(mPrimaryBitmap);
                                mListener.didCompleteReading(listenerRecord, mPrimaryBitmap, mPeripheral);

                                if (isDebug) {
                                    doDebugOutput();
                                }
                            }
                        }
                    });
                }
            }
            // no listener called - no result
        }
        else { // no convergence
            mPartialResultCallbackExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    BelnovelOCRResultListener mListener = wResultListener.get();
                    if (mListener != null) {
                        mListener.didProcessResult(vitalSnapResult);
                    }
                }
            });
        }
    }


    protected void setTextureListeners() {
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
    }

    protected void cancelTextureListeners() {
        if (mTextureView.getSurfaceTexture() != null) {
            mTextureView.setSurfaceTextureListener(null);
        }
    }

    protected void writeDebugImages() {
        mTimeOfRecentBitmapCreation = System.currentTimeMillis();
        Module7Interface.getDecoratedImage(mDebugBitmap);

        DebugBitmapSaver.save(mDebugBitmap, mTimeOfRecentBitmapCreation + "-dbg");
        DebugBitmapSaver.save(mPrimaryBitmap, mTimeOfRecentBitmapCreation + "-pri");
        Log.d(LOG_TAG, "Debug images saved to storage.");
    }

    /**
     * writes the debug images when in debug mode
     */
    protected void doDebugOutput() {
        if (!isDebug || mPrimaryBitmap == null) {
            return;
        }
        if (mDebugBitmap == null) {
            mDebugBitmap = Bitmap.createBitmap(mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight(),Bitmap.Config.ARGB_8888);
        }
        // the debug images are written on the UI thread
        final Runnable writeDebugImagesTask = new Runnable() {
            @Override
            public void run() {
                writeDebugImages();
            }
        };
        getActivity().runOnUiThread(writeDebugImagesTask);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "INIT onCreateView");
        View returnView = inflater.inflate(R.layout.fragment_belnovel_ocr, container, false);
        mViewfinderContainer = (FrameLayout)returnView.findViewById(R.id.viewfinder_container);
        if (mViewfinderContainer == null) {
            throw new IllegalStateException("OCR fragment must have viewfinder view");
        }
        mOverlayImageView = (ImageView)returnView.findViewById(R.id.overlay);
        if (mOverlayImageView == null) {
            throw new IllegalStateException("OCR fragment must have overlay ImageView");
        }
        return returnView;
    }

    /**
     * {@link android.view.TextureView} that will show camera image behind a viewfinder frame
     */
    protected AutoFitTextureView mTextureView;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mTextureView = (AutoFitTextureView) view.findViewById(R.id.texture);
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "INIT onStart");
        super.onStart();
        setUpCameraOutputs();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "INIT onResume");

        startOCR();
    }


    @Override
    public void onPause() {
        super.onPause();
        stopOCR();
        stopBackgroundThreads();
        mDebugBitmap = null;
        mPrimaryBitmap = null;
        mBitmapFromView = null;
    }

    final Record getConvergedRecord() {
        return mConvergedRecord;
    }

    protected static class OCROutputImageParams {
        final int imageWidthFromOCRParams;
        final int imageHeightFromOCRParams;
        final double viewFinderWidth;
        final double viewFinderHeight;
        final double sidePadding;
        final double topPadding;
        final double viewFinderRatio;
        // need viewFinderRatio to convert output image to screen scale
        // this is needed so that the height of viewFinder in screen pixels and the height
        // of the image captured by the camera can be compared.

        // find out how much this image needs to be stretched or squished in order to have the same
        //    number of screen pixels per unit area as the screen # for width
        final int outputWidthForImageCapture;
        final int outputHeightForImageCapture;

        final double viewFinderTopOffset;

        // crop areas for output coordinate system
        final int leftCrop;
        final int rightCrop;
        final int topCrop;
        final int bottomCrop;

        OCROutputImageParams(OCRPeripheralParams mParams, double mHeightVsWidth, double viewRatio,
                             double mViewfinderTopRelativeToScreen) {

            imageWidthFromOCRParams = mParams.inputImageWidth;
            imageHeightFromOCRParams = mParams.inputImageHeight;
            viewFinderWidth = mParams.widthOfViewfinderVsInputImage * imageWidthFromOCRParams;
            viewFinderHeight = viewFinderWidth / mParams.viewfinderAspectRatio;
            sidePadding = (imageWidthFromOCRParams - viewFinderWidth) / 2;
            topPadding = (imageHeightFromOCRParams - viewFinderHeight) / 2;
            viewFinderRatio = viewRatio / mParams.widthOfViewfinderVsScreen;
            // need viewFinderRatio to convert output image to screen scale
            // this is needed so that the height of viewFinder in screen pixels and the height
            // of the image captured by the camera can be compared.

            // find out how much this image needs to be stretched or squished in order to have the same
            //    number of screen pixels per unit area as the screen # for width
            outputWidthForImageCapture = (int)Math.round(Math.max(viewFinderWidth / mParams.widthOfViewfinderVsScreen, mParams.inputImageWidth) / viewFinderRatio);
            outputHeightForImageCapture = (int)Math.round(Math.max(outputWidthForImageCapture  * mHeightVsWidth, mParams.inputImageHeight));

            viewFinderTopOffset = mViewfinderTopRelativeToScreen * outputHeightForImageCapture;

            // crop areas for output coordinate system
            leftCrop = (int)Math.round(Math.max((outputWidthForImageCapture - viewFinderWidth) / 2 - sidePadding, 0));
            rightCrop = Math.min(leftCrop + imageWidthFromOCRParams, outputWidthForImageCapture);
            topCrop = (int)Math.round(Math.max(viewFinderTopOffset - topPadding, 0));
            bottomCrop = Math.min(topCrop + imageHeightFromOCRParams, outputHeightForImageCapture);
        }
    }

}
