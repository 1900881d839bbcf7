/*
 * Stand-in for android.support.v4.media.session.MediaSessionCompat (support-media-compat, not served
 * here): the framework android.media.session.MediaSession under the support names. Transport
 * controls and media buttons sent to the session reach the Callback on the main thread.
 */
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MediaSessionCompat {
    public static final int FLAG_HANDLES_MEDIA_BUTTONS = 1;
    public static final int FLAG_HANDLES_TRANSPORT_CONTROLS = 2;

    private final MediaSession mSession;

    /** Media buttons go to the pending intent (the player's names the receiver component too). */
    public MediaSessionCompat(Context context, String tag, ComponentName mbrComponent, PendingIntent mbrIntent) {
        // The component is ignored here; support-v4 uses it, and with a null intent builds a media
        // button broadcast for it.
        mSession = new MediaSession(context, tag);
        if (mbrIntent != null) mSession.setMediaButtonReceiver(mbrIntent);
    }

    @SuppressWarnings("deprecation")
    public void setFlags(int flags) {
        mSession.setFlags(flags);
    }

    public void setCallback(Callback callback) {
        mSession.setCallback(callback == null ? null : callback.mCallback, new Handler(Looper.getMainLooper()));
    }

    public void setActive(boolean active) {
        mSession.setActive(active);
    }

    public void setPlaybackState(PlaybackStateCompat state) {
        mSession.setPlaybackState(state.mState);
    }

    public void release() {
        mSession.release();
    }

    /** What the session does when a controller or media button asks; each does nothing by default. */
    public abstract static class Callback {
        final MediaSession.Callback mCallback = new MediaSession.Callback() {
            @Override
            public void onPlay() {
                Callback.this.onPlay();
            }

            @Override
            public void onPause() {
                Callback.this.onPause();
            }

            @Override
            public void onSkipToNext() {
                Callback.this.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                Callback.this.onSkipToPrevious();
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                Callback.this.onPlayFromMediaId(mediaId, extras);
            }
        };

        public void onPlay() {
        }

        public void onPause() {
        }

        public void onSkipToNext() {
        }

        public void onSkipToPrevious() {
        }

        public void onPlayFromMediaId(String mediaId, Bundle extras) {
        }
    }
}
