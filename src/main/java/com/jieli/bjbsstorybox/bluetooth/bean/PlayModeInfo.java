package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * Device play mode as the device codes it.
 */
public class PlayModeInfo {
    /**
     * The raw device code, not mapped to JL_PlayMode.
     */
    private final byte mode;

    public PlayModeInfo(byte mode) {
        this.mode = mode;
    }
}
