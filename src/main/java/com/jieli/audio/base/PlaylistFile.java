package com.jieli.audio.base;

/**
 * One entry (segment url) of an m3u8 playlist.
 */
public class PlaylistFile {
    /**
     * Set once by the constructor and never changed; null is kept as given.
     */
    private final String filePath;

    public PlaylistFile(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
