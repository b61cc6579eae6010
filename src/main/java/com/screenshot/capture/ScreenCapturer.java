/*
 * Turns one frame of the screen into a Bitmap and hands it to a CaptureCallback. One shared
 * instance holds the screen size, so setScreenSize must come before capture. capture builds a
 * media projection from the consent result and mirrors the screen into an ImageReader. On the
 * first image it crops the pixels, releases everything and calls back.
 */
package com.screenshot.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * Captures one frame of the screen through a media projection that the user has consented to.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapturer {

    /**
     * Created on first getInstance; every caller shares it and its size.
     */
    private static ScreenCapturer instance;

    /**
     * Zero until setScreenSize runs; ImageReader.newInstance throws on a width or height below 1.
     */
    private int width;
    private int height;

    public static synchronized ScreenCapturer getInstance() {
        if (instance == null) {
            instance = new ScreenCapturer();
        }
        return instance;
    }

    public ScreenCapturer setScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Mirrors the screen onto an ImageReader, turns its first image into a Bitmap of the set size and
     * hands it to the callback on the handler (null: the calling thread's looper). The display, the
     * reader and the projection are released after that one frame.
     */
    public void capture(Context context, int resultCode, Intent data, final CaptureCallback callback,
                        Handler handler) {
        if (handler == null) {
            handler = new Handler();
        }
        // Read once here, so a later setScreenSize does not change the crop of a capture already
        // under way.
        final int w = width;
        final int h = height;
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        final MediaProjection projection = manager.getMediaProjection(resultCode, data);
        // RGBA_8888 gives four bytes a pixel, the layout the ARGB_8888 Bitmap below copies from.
        final ImageReader reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
        // One slot lets the listener, registered before the display exists, reach the display
        // assigned at the end.
        final VirtualDisplay[] display = new VirtualDisplay[1];
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireNextImage();
                // No image yet: keep the listener and wait for the next call.
                if (image == null) {
                    return;
                }
                // Unregistering first means later frames never run this code again, so only one
                // Bitmap is made.
                imageReader.setOnImageAvailableListener(null, null);
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int pixelStride = plane.getPixelStride();
                // A row may be longer than the width: copy whole rows, then crop to the screen size.
                Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / pixelStride, h,
                        Bitmap.Config.ARGB_8888);
                rows.copyPixelsFromBuffer(buffer);
                // Example: width 1080, row stride 4352 bytes and pixel stride 4 give rows 1088 px
                // wide; this keeps the left 1080 columns.
                Bitmap bitmap = Bitmap.createBitmap(rows, 0, 0, w, h);
                // The buffer belongs to the image, so it is closed only after copying; the
                // callback runs after all is released.
                image.close();
                display[0].release();
                reader.close();
                projection.stop();
                callback.onCaptured(bitmap);
            }
        }, handler);
        // Uses the context's display density; frames go to the reader's surface, with no display
        // callback.
        display[0] = projection.createVirtualDisplay("screenshot", w, h,
                context.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }
}
