/*
 * Keeps process-wide state for the layer: an application context that setMainContext stores and
 * getMainContext returns, and a handler on the main looper that is built on first use.
 */
package com.jieli.bluetooth.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The layer's context and main-thread handler; the context is set when the Bluetooth operation is
 * created.
 */
public class CommonUtil {
    private static Context mainContext;
    private static Handler mainHandler;

    public static <T> T checkNotNull(T obj) {
        // Throws with no message; it returns the argument so a call can be used inline.
        if (obj == null) throw new NullPointerException();
        return obj;
    }

    public static synchronized Handler getMainHandler() {
        // Rebuilds the handler when there is none or when it is no longer bound to the current
        // main looper. The method is synchronized so two first callers do not each build a
        // handler.
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static Context getMainContext() {
        return mainContext;
    }

    public static void setMainContext(Context context) {
        // Stores the application context when there is one, so a passed activity is not held in a
        // static field. A null argument throws NullPointerException.
        mainContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }
}
