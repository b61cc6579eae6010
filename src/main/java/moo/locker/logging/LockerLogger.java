/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package moo.locker.logging;

import android.util.Log;

/**
 * The library's debug log.
 */
public class LockerLogger {

    private static final String TAG = "LockerLogger";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
