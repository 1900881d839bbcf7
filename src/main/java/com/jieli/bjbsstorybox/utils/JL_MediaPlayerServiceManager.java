package com.jieli.bjbsstorybox.utils;

import android.content.Context;

import com.jieli.audio.media_player.JL_MediaPlayer;

/**
 * Holds the app's local player, obtained once from its service by init.
 */
public class JL_MediaPlayerServiceManager {

    private static final JL_MediaPlayerServiceManager instance = new JL_MediaPlayerServiceManager();

    private JL_MediaPlayer jl_mediaPlayer;

    public static JL_MediaPlayerServiceManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        JL_MediaPlayer.instantiate(context, mediaPlayer -> jl_mediaPlayer = mediaPlayer);
    }

    /**
     * The player, or null until its service is bound.
     */
    public JL_MediaPlayer getJl_mediaPlayer() {
        return jl_mediaPlayer;
    }
}
