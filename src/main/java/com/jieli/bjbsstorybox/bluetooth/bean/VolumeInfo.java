package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * Device volume with the maximum it is scaled against.
 */
public class VolumeInfo {
    private final int maxVolume;
    /**
     * On the device's own scale, up to maxVolume.
     */
    private final int volume;

    public VolumeInfo(int maxVolume, int volume) {
        this.maxVolume = maxVolume;
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }
}
