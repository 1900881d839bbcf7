/*
 * Holds the device's FM status, filled through setters. It has no getters here, and toString
 * prints all four fields.
 */
package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * Device FM status: playing flag, channel, frequency (MHz) and mode.
 */
public class FmStatusInfo {
    private boolean play;
    /**
     * Java bytes are signed, so toString shows channel values above 127 as negative; for example,
     * 200 prints as -56.
     */
    private byte channle;
    private float freq;
    private byte mode;

    public void setPlay(boolean play) {
        this.play = play;
    }

    public void setChannle(byte channle) {
        this.channle = channle;
    }

    public void setFreq(float freq) {
        this.freq = freq;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "FmStatusInfo{play=" + play + ", channle=" + channle + ", freq=" + freq + ", mode=" + mode + '}';
    }
}
