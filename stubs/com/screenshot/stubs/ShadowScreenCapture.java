/*
 * Lets the capture path run under Robolectric: ScreenshotActivityTest registers both classes and
 * checks the saved JPEG against FRAME_COLOR.
 */
package com.screenshot.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the screen-capture device, which Robolectric lacks (its getMediaProjection returns null).
 * Robolectric shadows that only tests register: the manager hands out a projection when consent was given,
 * and the projection's virtual display posts one frame of FRAME_COLOR to the Surface it is given.
 */
public class ShadowScreenCapture {

    public static final int FRAME_COLOR = Color.rgb(0, 160, 0);

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(IMediaProjection.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      final Surface surface, VirtualDisplay.Callback callback,
                                                      Handler handler) {
            DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
            VirtualDisplay display = displays.createVirtualDisplay(name, width, height, dpi, surface, flags,
                    callback, handler);
            new Handler(handler != null ? handler.getLooper() : Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Canvas canvas = surface.lockHardwareCanvas();
                    canvas.drawColor(FRAME_COLOR);
                    surface.unlockCanvasAndPost(canvas);
                }
            });
            return display;
        }

        /**
         * Empty here, so stopping neither ends the capture nor notifies callbacks, unlike the
         * platform's stop.
         */
        @Implementation
        protected void stop() {
        }
    }
}
