package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * Device EQ mode.
 */
public class EqInfo {
    private byte mode;

    public void setMode(byte mode) {
        this.mode = mode;
    }
}
