/*
 * Writes a bitmap as a full-quality PNG named after the given name into a debug-images folder
 * under the app's files directory, replacing any file of that name.
 */
package com.belnovel.util;

import android.graphics.Bitmap;

import com.belnovel.mobile.BelnovelMobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DebugBitmapSaver
 * <p/>
 * Writes the OCR debug images as PNG files into the app's debug-images folder.
 */
public class DebugBitmapSaver
{
    public static void save(Bitmap bitmap, String name)
    {
        // A null bitmap writes nothing.
        if (bitmap == null)
            return;

        File folder = new File(BelnovelMobile.getApplicationContext()
                                             .getFilesDir(), "debug-images");
        // The result of mkdirs is ignored. If the folder cannot be made, opening the file throws
        // an IOException instead.
        folder.mkdirs();
        try
        {
            OutputStream out = new FileOutputStream(new File(folder, name + ".png"));
            try
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            // Write errors are logged, not thrown, so callers go on.
            new DebugLog(true).error(e);
        }
    }
}
