/*
 * Loads a bitmap from a URL on a background thread and shows it in one ImageView. doInBackground
 * decodes only the first URL, then onPostExecute on the UI thread passes the result to showBitmap.
 * The view reference is dropped after display or on cancellation.
 */
package com.ixtatix.instantphr.iphr.vitals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;

    public ImageDownloadTask(ImageView imageView) {
        this.imageView = imageView;
    }


    @Override
    protected Bitmap doInBackground(String... urls) {
        // With no URL nothing is fetched, and the view later receives a null bitmap.
        if ((urls == null) || (urls.length == 0)) return null;

        Bitmap bitmap = null;
        InputStream inputStream = null;

        try {
            String urlString = urls[0];
            inputStream = new URL(urlString).openStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            // Any failure, whether a malformed URL, a network error or a decode error, leaves
            // bitmap null, and the view is cleared rather than left unchanged.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

    protected void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // Clearing the reference makes any later call throw instead of updating a view.
        imageView = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        imageView = null;
    }
}
