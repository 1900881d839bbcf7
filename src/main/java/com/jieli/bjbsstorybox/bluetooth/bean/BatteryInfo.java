package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * Battery level pushed by the device.
 */
public class BatteryInfo {
    private final int battery;

    public BatteryInfo(byte battery) {
        // Read as unsigned, so the byte 0xC8 gives 200 rather than -56.
        this.battery = battery & 0xff;
    }

    public int getBattery() {
        return battery;
    }
}
