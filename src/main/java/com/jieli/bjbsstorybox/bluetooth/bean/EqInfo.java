package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * Device EQ mode and its ten band values.
 */
public class EqInfo {
    private byte mode;
    /**
     * Ten band values as signed bytes. The getter returns this array itself, not a copy.
     */
    private byte[] value;

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
