/*
 * Writes error messages to the Android log under the tag Galvera.
 */
package com.galvera.Galvera.device;

import android.util.Log;

public final class Logger {
    public static final String TAG = "Galvera";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
