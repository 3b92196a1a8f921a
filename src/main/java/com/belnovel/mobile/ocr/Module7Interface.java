/*
 * Static bridge to the native OCR library in android-jni, plus Java helpers for debug input and
 * model weights. Bitmaps go in through loadBitmapArrays or loadBitmapArraysFromDebugImage,
 * parameters are set per peripheral id, and doOCR returns a VitalSnapResult.
 */
package com.belnovel.mobile.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

class Module7Interface {
    
    static {
        // Runs on first use of the class; a missing library raises UnsatisfiedLinkError at that
        // point.
        System.loadLibrary("android-jni");
    }

    /**
     * Most entry points are static synchronized, so they serialise on the class lock; doOCR,
     * getMaxResultLines and the private JNI check are not synchronized.
     */
    public static synchronized native void enableConvergenceTimeout();
    public static synchronized native void disableConvergenceTimeout();
    
    public static synchronized native void setNativeModuleDebugModeOn();
    public static synchronized native void setNativeModuleDebugModeOff();
    private static native boolean shouldContinueVitalSnapResultJNI(VitalSnapResult goalState);
    public static synchronized native void loadBitmapArrays(Bitmap srcBitmap);
    public static synchronized native OCRPeripheralParams setDefaultParameters(int peripheralID);
    public static synchronized native OCRPeripheralParams setParametersWithUnits(int peripheralID, int[] unitFields);
    public static native VitalSnapResult doOCR();
    public static synchronized native OCRSteganographyInfo getSteganographyBytes();
    public static synchronized native boolean getDecoratedImage(Bitmap inputBitmap);
    public static native int getMaxResultLines();
    
    /**
     * Replaced on every getDemoCannedImage call; null if the last decode failed.
     */
    private static Bitmap mCannedImage;
    
    private static void getDemoCannedImage()
    {
        String personalImageFileName = "vitalsnap_debug.png";
        String topdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        String pathname = topdir + "/" + personalImageFileName;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null when the file is missing or undecodable, which
        // loadBitmapArraysFromDebugImage turns into an IllegalStateException.
        mCannedImage = BitmapFactory.decodeFile(pathname, options);
    }

    public static synchronized void loadBitmapArraysFromDebugImage()
    {
        getDemoCannedImage();
        if(mCannedImage != null)
            loadBitmapArrays(mCannedImage);
        else
            throw new IllegalStateException("need canned image if you asked for it");
    }
    
    public static boolean shouldContinueVitalSnapResult(VitalSnapResult goalState)
    {
        return shouldContinueVitalSnapResultJNI(goalState);
    }

    /**
     * Returns an empty string when the asset cannot be opened or read, after logging the
     * IOException.
     */
    public static String getCNNWeights() {
        String horrifyingCNNWeights = "";
        try {
            InputStream is = BelnovelMobile.getApplicationContext().getAssets().open("weights/weights-lifescan-onetouch-ultra2");
            horrifyingCNNWeights = StreamUtils.readToString(is);
        } catch (IOException ioe) {
            Log.e("Module7Interface", ioe.toString());
        }
        return horrifyingCNNWeights;
    }
}
