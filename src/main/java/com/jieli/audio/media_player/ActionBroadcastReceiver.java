/*
 * Turns media-button broadcasts into calls on the session callback held in a static field. It acts
 * only on key releases and only when a callback is set. The play/pause and headset keys ask the
 * shared player whether it is playing to choose between pause and play.
 */
package com.jieli.audio.media_player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

/**
 * Media-button receiver of the player's session: each released media key is passed to the
 * session callback the player set (play/pause/toggle/next/previous).
 */
public class ActionBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, because the system creates a new receiver instance for each broadcast, and every
     * instance must reach the callback given to setCallback; while it is null every broadcast is
     * dropped.
     */
    private static MediaSessionCompat.Callback callback;

    public static void setCallback(MediaSessionCompat.Callback sessionCallback) {
        callback = sessionCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A key press arrives as a down event and then an up event, so handling only ACTION_UP
        // runs each action once per press.
        if (event == null || event.getAction() != KeyEvent.ACTION_UP) return;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                callback.onPlay();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                callback.onPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // These keys carry no direction, so the player's current state decides: if it is
                // playing this pauses, otherwise it plays.
                if (JL_MediaPlayer.instantiate(context).isPlaying()) {
                    callback.onPause();
                } else {
                    callback.onPlay();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                callback.onSkipToNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                callback.onSkipToPrevious();
                break;
        }
    }
}
