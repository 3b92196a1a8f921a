/*
 * Gives a TextureView a SurfaceTexture under Robolectric and feeds it camera frames. onSizeChanged
 * makes the texture once the view has a nonzero size, records the view in a shared weak set and
 * posts onSurfaceTextureAvailable to the main looper. frameAvailable later walks that set to send
 * onSurfaceTextureUpdated, and getBitmap fills the caller's bitmap through
 * StandInCamera.drawFrame.
 */
package com.belnovel.mobile.ocr;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import standin.StandInCamera;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A TextureView as the stand-in camera's preview surface: Robolectric has no GPU layer, so the surface is made once the
 * view has a size, the listener hears of it as on a device, and getBitmap gives the camera's frame (stubs StandInCamera).
 */
@Implements(TextureView.class)
public class ShadowCameraTextureView extends ShadowTextureView {
    /**
     * Views that have been given a texture; weak keys let a dropped view be collected without ever
     * being removed here, and every access locks the set itself.
     */
    private static final Set<TextureView> views = Collections.newSetFromMap(new WeakHashMap<TextureView, Boolean>());

    @RealObject
    private TextureView realView;

    @Implementation
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        // The view's own onSizeChanged runs first, so its normal size handling is unchanged.
        reflector(TextureViewReflector.class, realView).onSizeChanged(w, h, oldw, oldh);
        // Only the first nonzero size makes a texture: afterwards getSurfaceTexture is non-null,
        // so later resizes add nothing, and a 0x0 layout makes none.
        if (realView.getSurfaceTexture() == null && w > 0 && h > 0) {
            final SurfaceTexture texture = new SurfaceTexture(false);
            // Written straight into TextureView's private mSurface so getSurfaceTexture and
            // isAvailable report the texture as they would on a device.
            ReflectionHelpers.setField(realView, "mSurface", texture);
            synchronized (views) {
                views.add(realView);
            }
            // Posted rather than called at once, so the listener hears of the texture from the
            // main looper after the current layout; if no listener is set by then, nobody is told.
            realView.post(new Runnable() {
                @Override
                public void run() {
                    TextureView.SurfaceTextureListener listener = realView.getSurfaceTextureListener();
                    if (listener != null) {
                        listener.onSurfaceTextureAvailable(texture, w, h);
                    }
                }
            });
        }
    }

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        // Draws only when a bitmap is passed and the texture exists; otherwise the argument comes
        // back untouched, null included.
        if (bitmap != null && realView.isAvailable()) {
            StandInCamera.drawFrame(bitmap);
        }
        return bitmap;
    }

    /** Tells each preview surface's listener that a new camera frame is on it. */
    static void frameAvailable() {
        // Copies the set under the lock and calls listeners outside it, so a listener whose work
        // reaches onSizeChanged can't change the set during iteration.
        ArrayList<TextureView> surfaces;
        synchronized (views) {
            surfaces = new ArrayList<TextureView>(views);
        }
        for (TextureView view : surfaces) {
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            // Detached views are skipped but stay in the set until collected.
            if (listener != null && view.isAttachedToWindow()) {
                listener.onSurfaceTextureUpdated(view.getSurfaceTexture());
            }
        }
    }

    /**
     * Reflector view used to reach TextureView's own onSizeChanged past this shadow.
     */
    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
