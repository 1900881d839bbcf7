package com.jieli.audio.base;

import android.util.Log;

/**
 * Log wrapper of the audio package: the app's {@link com.jieli.component.Logcat}, plus warnings.
 */
public class Logcat extends com.jieli.component.Logcat {

    /**
     * A null message is logged as the text "null".
     */
    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
