/*
 * Gives one shared Handler bound to the main looper, built when the class loads, so work posted
 * from any thread runs on the main thread.
 */
package com.jieli.component.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the handler of the main looper.
 */
public class HandlerManager {

    private static final HandlerManager instance = new HandlerManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HandlerManager getInstance() {
        return instance;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
