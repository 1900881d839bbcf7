package com.jieli.bjbsstorybox.playcontroller;

/**
 * Listener of PlayControlImpl with an empty body for each event, so a subclass overrides only what
 * it needs.
 */
public abstract class PlayControlCallback {

    /**
     * Playing position and track length of the device, in ms.
     */
    public void onTimeChange(int current, int total) {
    }
}
