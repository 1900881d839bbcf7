package com.jieli.component.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts on the main thread, with the context given once by init (the application).
 */
public class ToastUtil {

    private static Context context;

    public static void init(Context ctx) {
        // Only the application context is kept; a null argument throws.
        context = ctx.getApplicationContext();
    }

    public static void showToastShort(String text) {
        // Before init, calls are dropped without a toast.
        if (context == null) return;
        // Posted to the main handler so it can be called from any thread.
        HandlerManager.getInstance().getMainHandler().post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }

    public static void showToastShort(int resId) {
        if (context == null) return;
        showToastShort(context.getString(resId));
    }
}
