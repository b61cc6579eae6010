/*
 * Names the folder, Screenshots under the external storage root, that captured JPEG screenshots go
 * to.
 */
package com.screenshot;

import android.os.Environment;

import java.io.File;

public class ScreenshotConfig {

    /**
     * Where ScreenshotActivity saves its JPEGs.
     */
    public static final String SAVE_DIRECTORY =
            new File(Environment.getExternalStorageDirectory(), "Screenshots").getPath();
}
