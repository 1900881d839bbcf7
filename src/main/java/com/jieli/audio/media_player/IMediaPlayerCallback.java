/*
 * Interface that passes on the prepared, completion, seek-complete and error events of android's
 * MediaPlayer, each with the player that raised it.
 */
package com.jieli.audio.media_player;

import android.media.MediaPlayer;

/**
 * Raw events of the underlying MediaPlayer.
 */
public interface IMediaPlayerCallback {
    void onPrepared(MediaPlayer mediaPlayer);

    void onCompletion(MediaPlayer mediaPlayer);

    void onSeekComplete(MediaPlayer mediaPlayer);

    void onError(MediaPlayer mediaPlayer, int what, int extra);
}
