package com.jieli.audio.media_player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the player alive in a service; a bound client gets it through LocalBinder.
 */
public class JL_MediaPlayerService extends Service {

    /**
     * One binder serves all bound clients.
     */
    private final LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public JL_MediaPlayer getService() {
            // The player comes from JL_MediaPlayer.instantiate, with this service as the context.
            return JL_MediaPlayer.instantiate(JL_MediaPlayerService.this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
