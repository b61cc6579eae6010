/*
 * Receives the Bitmap of one captured screen frame from ScreenCapturer.capture.
 */
package com.screenshot.capture;

import android.graphics.Bitmap;

public interface CaptureCallback {
    void onCaptured(Bitmap bitmap);
}
