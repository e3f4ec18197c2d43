// Stand-in for the push service library's Logger: the one call the app makes, writing to the Android log.
package com.urbanairship;

import android.util.Log;

public class Logger {

    private static final String TAG = "Push";

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
