/*
 * Replaces every native method of Module7Interface under Robolectric with a static call of the
 * same name and arguments on AndroidJni, returning its result unchanged. Each method is a one-line
 * pass-through, so behaviour, and any state kept between calls such as loading a bitmap before
 * doOCR, lives in AndroidJni.
 */
package com.belnovel.mobile.ocr;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Binds Module7Interface's natives to the engine stand-in (stubs AndroidJni): Robolectric loads no native library. */
@Implements(Module7Interface.class)
public class ShadowModule7Interface {
    /**
     * Robolectric runs this in place of the class's own static initializer, so nothing in that
     * initializer runs at all.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // libandroid-jni is not loaded: AndroidJni stands in for it
    }

    @Implementation
    protected static void enableConvergenceTimeout() {
        AndroidJni.enableConvergenceTimeout();
    }

    @Implementation
    protected static void disableConvergenceTimeout() {
        AndroidJni.disableConvergenceTimeout();
    }

    @Implementation
    protected static void setNativeModuleDebugModeOn() {
        AndroidJni.setNativeModuleDebugModeOn();
    }

    @Implementation
    protected static void setNativeModuleDebugModeOff() {
        AndroidJni.setNativeModuleDebugModeOff();
    }

    @Implementation
    protected static boolean shouldContinueVitalSnapResultJNI(VitalSnapResult goalState) {
        return AndroidJni.shouldContinueVitalSnapResultJNI(goalState);
    }

    @Implementation
    protected static void loadBitmapArrays(Bitmap srcBitmap) {
        AndroidJni.loadBitmapArrays(srcBitmap);
    }

    /**
     * Both parameter setters hand back AndroidJni's OCRPeripheralParams as returned, with no copy
     * or check here.
     */
    @Implementation
    protected static OCRPeripheralParams setDefaultParameters(int peripheralID) {
        return AndroidJni.setDefaultParameters(peripheralID);
    }

    @Implementation
    protected static OCRPeripheralParams setParametersWithUnits(int peripheralID, int[] unitFields) {
        return AndroidJni.setParametersWithUnits(peripheralID, unitFields);
    }

    /**
     * The result object is whatever AndroidJni builds; tests that drive recognition control it
     * there.
     */
    @Implementation
    protected static VitalSnapResult doOCR() {
        return AndroidJni.doOCR();
    }

    @Implementation
    protected static OCRSteganographyInfo getSteganographyBytes() {
        return AndroidJni.getSteganographyBytes();
    }

    @Implementation
    protected static boolean getDecoratedImage(Bitmap inputBitmap) {
        return AndroidJni.getDecoratedImage(inputBitmap);
    }

    @Implementation
    protected static int getMaxResultLines() {
        return AndroidJni.getMaxResultLines();
    }
}
