package com.jieli.audio.media_player;

/**
 * Player events for the UI, with an empty body for each, so a subclass overrides only what it
 * needs.
 */
public abstract class JL_MediaPlayerCallback {
    /**
     * All events are no-ops by default; an event a subclass does not override is dropped.
     */
    public void onMusicPlay() {
    }

    public void onMusicPause() {
    }

    public void onMusicCompletion() {
    }

    public void onMusicCompletion(Music music) {
    }

    public void onHistoryChange() {
    }

    public void onError(int code, String message) {
    }

    public void onMusicChanged(Music music) {
    }

    public void onMusicPlayMode(JL_PlayMode playMode) {
    }

    public void onCollectedChange() {
    }
}
