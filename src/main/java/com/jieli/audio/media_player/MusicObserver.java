package com.jieli.audio.media_player;

import java.util.List;

/**
 * Told the new list when the phone's music library changes.
 */
public interface MusicObserver {
    /**
     * Called on the main thread; every observer gets the same list instance.
     */
    void onChange(List<Music> musicList);
}
