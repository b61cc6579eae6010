/*
 * Asks for screen-capture consent, grabs one frame through ScreenCapturer, writes it as a JPEG
 * named from the file_name extra, reports the path to a static listener and closes. onCreate fires
 * the consent request and the storage permission request together. onActivityResult starts the
 * capture, and the capture callback does the saving. Below Lollipop the activity ends at once.
 */
package com.screenshot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.screenshot.capture.CaptureCallback;
import com.screenshot.capture.ScreenCapturer;

import common.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import moo.locker.logging.LockerLogger;

public class ScreenshotActivity extends AppCompatActivity {

    /**
     * Receives the path of a saved screenshot; ScreenshotService registers itself through
     * setOnSavedListener before launching this activity.
     */
    public interface OnScreenshotSavedListener {
        void onScreenshotSaved(String savedPath);
    }

    private String fileName;
    private WindowManager windowManager;
    private Point screenSize = new Point();
    private Handler mHandler;
    /**
     * Static, so it can be set before the activity exists; it stays set until replaced.
     */
    private static ScreenshotActivity.OnScreenshotSavedListener savedListener;
    /**
     * Both storage permissions are requested together, though only the write permission is
     * checked.
     */
    private static String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra becomes part of the output name; a missing extra leaves null, which string
        // concatenation turns into the text null.
        fileName = getIntent().getStringExtra("file_name");
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (null != windowManager) {
            // Screen size in pixels is passed to the capturer; if the window service is missing it
            // stays 0 by 0.
            windowManager.getDefaultDisplay().getSize(screenSize);
        }

        // Screen capture needs Lollipop or later. Below it, no consent is requested and the
        // activity finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Request code 1 is not checked on return; onActivityResult only looks at the result
            // code.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
            // Storage is asked for with the consent, so it is granted before the frame is saved.
            requestStoragePermission(this);

            mHandler = new Handler();
        } else {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Anything but RESULT_OK, including the user dismissing the consent dialog, shows the
        // denied toast.
        if (resultCode == RESULT_OK) {
            try {
                // Blocks the calling thread for 200 ms before capture starts; an interruption is
                // only printed.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ScreenCapturer.getInstance()
                    .setScreenSize(screenSize.x, screenSize.y)
                    .capture(getApplicationContext(), resultCode, data, new CaptureCallback() {
                        @Override
                        public void onCaptured(Bitmap bitmap) {
                            // Storage permission is asked again if write access is still missing;
                            // the write below runs right after without waiting for the answer.
                            requestStoragePermission(ScreenshotActivity.this);

                            try {
                                File screenshotFile = createScreenshotFile(fileName);
                                FileOutputStream out = new FileOutputStream(screenshotFile);
                                // JPEG at quality 70. The listener is called only after the stream
                                // is closed, so it is handed a fully written file.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                out.flush();
                                out.close();

                                if (savedListener != null) {
                                    savedListener.onScreenshotSaved(screenshotFile.getPath());
                                }

                                Toast.makeText(ScreenshotActivity.this,
                                        R.string.screenshot_success,
                                        Toast.LENGTH_SHORT)
                                        .show();

                                finish();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Toast.makeText(ScreenshotActivity.this,
                                        R.string.screenshot_save_failed,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(ScreenshotActivity.this,
                                        R.string.screenshot_save_failed,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }, null);
        } else {
            Toast.makeText(this,
                    R.string.screenshot_denied_permission,
                    Toast.LENGTH_SHORT)
                    .show();
        }
        // finish is called on both branches as soon as the capture call returns.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void setOnSavedListener(ScreenshotActivity.OnScreenshotSavedListener l) {
        savedListener = l;
    }

    /**
     * Asks only when write access is not granted, using request code 2.
     */
    public static void requestStoragePermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, permissions, 2);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        LockerLogger.log("onBackPressed");
    }

    /**
     * The result of mkdirs is ignored; if the directory cannot be made, opening the stream throws
     * FileNotFoundException and the save-failed toast shows. Example: file_name 12345 gives
     * screenshot_12345.jpg.
     */
    private File createScreenshotFile(String filename) {
        File dir = new File(ScreenshotConfig.SAVE_DIRECTORY);
        dir.mkdirs();
        return new File(dir, "screenshot_" + filename + ".jpg");
    }
}
