package com.jieli.component.utils;

import android.content.Context;

/**
 * Unit conversions.
 */
public class ValueUtil {

    /**
     * dp to pixels, rounded: 16 dp at density 2 gives 32; 0 without a context.
     */
    public static int dp2px(Context context, int dp) {
        if (context == null) return 0;
        // Adding 0.5 before the cast rounds: 3 dp at density 1.5 is 4.5, giving 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
