package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * File formats the device can browse, as the device lists them.
 */
public class FileFormatInfo {
    private final String format;

    /**
     * The device's list is kept as one string and is not parsed.
     */
    public FileFormatInfo(String format) {
        this.format = format;
    }
}
