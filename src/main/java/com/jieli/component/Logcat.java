package com.jieli.component;

import android.util.Log;

/**
 * Log wrapper over android.util.Log; a null message is logged as "null".
 */
public class Logcat {

    /**
     * The tag is passed as given; only the message is guarded against null.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
