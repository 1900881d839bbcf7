/*
 * Holds one stored FM channel's index and frequency, which are set through setters; toString
 * prints both.
 */
package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * One stored FM channel: index and frequency (MHz).
 */
public class Channel {
    private byte index;
    private float freq;

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setFreq(float freq) {
        this.freq = freq;
    }

    @Override
    public String toString() {
        return "Channel{index=" + index + ", freq=" + freq + '}';
    }
}
