/*
 * Tracks the app's live activities so getTopActivity can return the one created or resumed most
 * recently. The single shared instance must be registered as the application's lifecycle
 * callbacks. Created and resumed events move an activity to the end of the list, and destroyed
 * events remove it. The list is only touched inside synchronized methods.
 */
package com.jieli.component;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of the app's live activities, kept by registering this as the application's lifecycle
 * callbacks; the top is the one created or resumed last.
 */
public class ActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final ActivityManager instance = new ActivityManager();

    /**
     * Ordered oldest to newest; each activity appears at most once because toTop removes it before
     * adding.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityManager getInstance() {
        return instance;
    }

    public synchronized Activity getTopActivity() {
        // Null when no activity is alive or when the instance was never registered.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    private synchronized void toTop(Activity activity) {
        // Removing first prevents duplicates: resuming A when the list is [A, B] gives [B, A].
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        toTop(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        toTop(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        // Paused and stopped activities stay in the list, so the top can be an activity that is
        // not in the foreground until another one resumes.
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
