/*
 * Stand-in for the native OCR engine libandroid-jni, which is not to be had: one static method for each native that
 * Module7Interface declares, same name and signature. It reads the numbers on the frame it is handed with Debian's
 * tesseract-ocr (the `tesseract` command), top to bottom, one result line each, and calls a reading converged once two
 * frames in a row show the number of values the peripheral's catalogue entry maps. A run binds Module7Interface's
 * natives to these methods (under Robolectric: a shadow in src/test).
 */
package com.belnovel.mobile.ocr;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AndroidJni {
    private static final String TAG = "AndroidJni";
    private static final int MAX_RESULT_LINES = 3;
    /** frames read without convergence before a reading gives up, while the convergence timeout is on */
    private static final int TIMEOUT_FRAMES = 50;
    static final int STATUS_READING = 0;
    static final int STATUS_CONVERGED = 1;
    static final int STATUS_TIMED_OUT = 2;
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    private static boolean debug;
    private static boolean convergenceTimeout;
    private static int ocrPeripheralType;
    private static int[] units;
    private static Bitmap frame;
    private static List<String> previous = new ArrayList<String>();
    private static int framesRead;

    private AndroidJni() {
    }

    public static synchronized void enableConvergenceTimeout() {
        convergenceTimeout = true;
    }

    public static synchronized void disableConvergenceTimeout() {
        convergenceTimeout = false;
    }

    public static synchronized void setNativeModuleDebugModeOn() {
        debug = true;
    }

    public static synchronized void setNativeModuleDebugModeOff() {
        debug = false;
    }

    public static synchronized boolean shouldContinueVitalSnapResultJNI(VitalSnapResult goalState) {
        return goalState.status == STATUS_READING;
    }

    public static synchronized void loadBitmapArrays(Bitmap srcBitmap) {
        frame = srcBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public static synchronized OCRPeripheralParams setDefaultParameters(int peripheralID) {
        int[] none = new int[MAX_RESULT_LINES];
        Arrays.fill(none, -1);
        return setParametersWithUnits(peripheralID, none);
    }

    /**
     * Starts a reading for the OCR peripheral type: the engine reads a 240x180 crop whose middle 80% wide, 2:1 part is
     * the viewfinder, shown three quarters of the screen wide, 15% from its top; these displays need no flash.
     */
    public static synchronized OCRPeripheralParams setParametersWithUnits(int peripheralID, int[] unitFields) {
        ocrPeripheralType = peripheralID;
        units = Arrays.copyOf(unitFields, MAX_RESULT_LINES);
        previous = new ArrayList<String>();
        framesRead = 0;
        OCRPeripheralParams params = new OCRPeripheralParams();
        params.inputImageWidth = 240;
        params.inputImageHeight = 180;
        params.viewfinderTopEdgeAsPercentOfWindow = 0.15;
        params.widthOfViewfinderVsScreen = 0.75;
        params.widthOfViewfinderVsInputImage = 0.8;
        params.viewfinderAspectRatio = 2.0;
        params.flashBrightness = 0.0;
        return params;
    }

    public static VitalSnapResult doOCR() {
        Bitmap image;
        synchronized (AndroidJni.class) {
            image = frame;
        }
        List<String> numbers = image == null ? new ArrayList<String>() : readNumbers(image);
        synchronized (AndroidJni.class) {
            framesRead++;
            VitalSnapResult result = new VitalSnapResult();
            result.results = new String[MAX_RESULT_LINES];
            for (int i = 0; i < MAX_RESULT_LINES; i++) {
                result.results[i] = i < numbers.size() ? numbers.get(i) : "";
            }
            result.units = units.clone();
            if (numbers.size() == expectedValues() && numbers.equals(previous)) {
                result.status = STATUS_CONVERGED;
            } else if (convergenceTimeout && framesRead >= TIMEOUT_FRAMES) {
                result.status = STATUS_TIMED_OUT;
            } else {
                result.status = STATUS_READING;
            }
            previous = numbers;
            if (debug) {
                Log.d(TAG, "frame " + framesRead + ": " + numbers + " status " + result.status);
            }
            return result;
        }
    }

    /**
     * The last reading's values as text, marked into the image's top row: one byte a colour channel, each below 128.
     */
    public static synchronized OCRSteganographyInfo getSteganographyBytes() {
        OCRSteganographyInfo info = new OCRSteganographyInfo();
        StringBuilder text = new StringBuilder();
        for (String number : previous) {
            text.append(text.length() == 0 ? "" : "#").append(number);
        }
        info.bytes = text.toString().getBytes(StandardCharsets.US_ASCII);
        info.byteCount = info.bytes.length;
        info.maxByteValue = Byte.MAX_VALUE;
        info.xCoordVsTopLeft = 0;
        info.yCoordVsTopLeft = 0;
        return info;
    }

    /** Draws the frame the engine last read into the given bitmap. */
    public static synchronized boolean getDecoratedImage(Bitmap inputBitmap) {
        if (frame == null || frame.getWidth() != inputBitmap.getWidth() || frame.getHeight() != inputBitmap.getHeight()) {
            return false;
        }
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        inputBitmap.setPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        return true;
    }

    public static int getMaxResultLines() {
        return MAX_RESULT_LINES;
    }

    /** how many values the peripheral's catalogue entry maps its result lines to */
    private static int expectedValues() {
        OCRPeripheral peripheral = OCRPeripheral.getPeripheralForOCRPeripheralType(ocrPeripheralType);
        return peripheral == null ? MAX_RESULT_LINES : peripheral.getRecordMap().length;
    }

    /** the numbers tesseract reads on the image, in reading order */
    private static List<String> readNumbers(Bitmap image) {
        List<String> numbers = new ArrayList<String>();
        File picture = null;
        try {
            picture = File.createTempFile("vitalsnap", ".pgm");
            writeGrayMap(image, picture);
            Process process = new ProcessBuilder("tesseract", picture.getPath(), "stdout", "--psm", "3",
                    "-c", "tessedit_char_whitelist=0123456789.").start();
            String text = readAll(process.getInputStream());
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroy();
            }
            Matcher matcher = NUMBER.matcher(text);
            while (matcher.find() && numbers.size() < MAX_RESULT_LINES) {
                numbers.add(matcher.group());
            }
        } catch (IOException e) {
            Log.e(TAG, "tesseract could not read the frame", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (picture != null) {
                picture.delete();
            }
        }
        return numbers;
    }

    /** Writes the image as a binary PGM, which tesseract reads. */
    private static void writeGrayMap(Bitmap image, File file) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            for (int pixel : pixels) {
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                out.write((r * 299 + g * 587 + b * 114) / 1000);
            }
        } finally {
            out.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
