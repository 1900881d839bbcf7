/*
 * Keeps one application Context in a static field so other code can read resources without passing
 * one. setContext must run first, since getDrawableRes dereferences it.
 */
package com.jieli.bjbsstorybox.utils;

import android.content.Context;
import android.content.res.TypedArray;

public class ContextUtil {
    public static Context mContext;

    /**
     * Stores the application context, not the caller's, so no Activity is retained. Null leaves
     * the previous value.
     */
    public static void setContext(Context mContext) {
        if (mContext == null) return;
        ContextUtil.mContext = mContext.getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
    /**
     * 获取包含多个图片资源id的int[]
     */
    public static int[] getDrawableRes(int arrayResId) {
        int drawableIds[];
        TypedArray typedArray = getContext().getResources().obtainTypedArray(arrayResId);
        int len = typedArray.length();
        drawableIds = new int[len];
        for (int i = 0; i < len; i++) {
            // An entry that is not a resource becomes 0.
            drawableIds[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        return drawableIds;
    }
}
