/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse.bean;

/**
 * One storage of the speaker: its index (0 USB, 1 SD card 0, 2 SD card 1, 3 flash, 4 line-in),
 * name, type, whether it is online, and its handle in the speaker's requests.
 */
public class SDCardBean {
    private int index;
    private String name;
    private int type;
    private boolean online;
    private int devHandler;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public int getDevHandler() {
        return devHandler;
    }

    public void setDevHandler(int devHandler) {
        this.devHandler = devHandler;
    }
}
