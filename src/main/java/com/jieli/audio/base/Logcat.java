package com.jieli.audio.base;

import android.util.Log;

/**
 * Log wrapper of the audio package over android.util.Log.
 */
public class Logcat {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
