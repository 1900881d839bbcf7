package com.jieli.bjbsstorybox;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The host's part of starting the app under Robolectric (which picks this class over
 * StoryBoxApplication): Android grants the manifest's install-time permissions before the app
 * starts, Robolectric does not, so they are granted here first.
 */
public class TestStoryBoxApplication extends StoryBoxApplication {

    @Override
    public void onCreate() {
        // Granted before super.onCreate so they are in place for anything the app's own startup
        // checks.
        shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.INTERNET, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        super.onCreate();
    }
}
