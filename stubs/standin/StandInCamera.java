/*
 * Stand-in for the phone's camera, which this machine lacks: what it sees is the picture file a run supplies in the
 * system property standin.camera.picture (a photo of a device's display, taken upright, the phone in portrait). Each
 * preview frame is that picture scaled to fill the surface it is drawn into, its overflow cut off at the edges as a
 * camera preview's is; with no picture the camera sees black. A run hands these frames to the preview surfaces that
 * the camera streams into (under Robolectric: shadows in src/test).
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StandInCamera {
    public static final String PICTURE = "standin.camera.picture";

    private StandInCamera() {
    }

    /** Draws the frame the camera sees now into the bitmap, filling it. */
    public static void drawFrame(Bitmap frame) {
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        String path = System.getProperty(PICTURE);
        Bitmap picture = null;
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                picture = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                picture = null;
            }
        }
        if (picture == null) {
            return;
        }
        float scale = Math.max(frame.getWidth() / (float) picture.getWidth(),
                frame.getHeight() / (float) picture.getHeight());
        float width = picture.getWidth() * scale;
        float height = picture.getHeight() * scale;
        float left = (frame.getWidth() - width) / 2;
        float top = (frame.getHeight() - height) / 2;
        canvas.drawBitmap(picture, null, new RectF(left, top, left + width, top + height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
