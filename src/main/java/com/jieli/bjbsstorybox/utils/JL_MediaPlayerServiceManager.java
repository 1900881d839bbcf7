package com.jieli.bjbsstorybox.utils;

import android.content.Context;

import com.jieli.audio.media_player.JL_MediaPlayer;

/**
 * Holds the app's local player, made by init in the app's process.
 */
public class JL_MediaPlayerServiceManager {

    /**
     * The instance is made when the class loads, so getInstance needs no locking.
     */
    private static final JL_MediaPlayerServiceManager instance = new JL_MediaPlayerServiceManager();

    private JL_MediaPlayer jl_mediaPlayer;

    public static JL_MediaPlayerServiceManager getInstance() {
        return instance;
    }

    /**
     * A second call to init replaces the held player.
     */
    public void init(Context context) {
        jl_mediaPlayer = JL_MediaPlayer.instantiate(context);
    }

    /**
     * The player, or null before init.
     */
    public JL_MediaPlayer getJl_mediaPlayer() {
        return jl_mediaPlayer;
    }
}
