package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * Device music status: playing flag, total and current time in ms, and the index of the storage
 * device that plays (the last byte of the status attribute).
 */
public class MusicStatusInfo {
    private final boolean play;
    /**
     * Both times are in ms. currentTime is the position at the moment of the report.
     */
    private final int totalTime;
    private final int currentTime;
    /**
     * The index of the storage device, kept as a raw signed byte.
     */
    private final byte currentDev;

    public MusicStatusInfo(boolean play, int totalTime, int currentTime, byte currentDev) {
        this.play = play;
        this.totalTime = totalTime;
        this.currentTime = currentTime;
        this.currentDev = currentDev;
    }

    public boolean isPlay() {
        return play;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public byte getCurrentDev() {
        return currentDev;
    }

    @Override
    public String toString() {
        return "MusicStatusInfo{play=" + play + ", totalTime=" + totalTime + ", currentTime=" + currentTime
                + ", currentDev=" + currentDev + '}';
    }
}
