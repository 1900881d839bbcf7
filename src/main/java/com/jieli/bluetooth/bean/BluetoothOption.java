package com.jieli.bluetooth.bean;

import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.interfaces.FileBrowseCallback;
import com.jieli.filebrowse.interfaces.lrc.LrcReadCallback;

/**
 * The protocol layer's settings, handed to JL_BluetoothManager.configure().
 * priority 0 prefers BLE, 1 classic (SPP). An mtu of 20 or less asks for no MTU change.
 * The file-browse and lyric callbacks are the file-browse library's manager, which turns the
 * browse and lyric data into files and folders.
 */
public class BluetoothOption {
    private int priority;
    private boolean reconnect;
    private int bleIntervalMs;
    private int timeoutMs;
    private int mtu;
    /**
     * This is the default unless setScanFilterData replaces it. The other fields start at Java
     * defaults: priority 0 (BLE), mtu 0 (no MTU change) and reconnect false.
     */
    private String scanFilterData = "JLAISDK";
    private boolean enterLowPowerMode;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    public void setBleIntervalMs(int bleIntervalMs) {
        this.bleIntervalMs = bleIntervalMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public String getScanFilterData() {
        return scanFilterData;
    }

    public void setScanFilterData(String scanFilterData) {
        this.scanFilterData = scanFilterData;
    }

    public boolean isEnterLowPowerMode() {
        return enterLowPowerMode;
    }

    public void setEnterLowPowerMode(boolean enterLowPowerMode) {
        this.enterLowPowerMode = enterLowPowerMode;
    }

    /**
     * Both callback getters return the same FileBrowseManager instance. No setting in this class
     * changes them.
     */
    public FileBrowseCallback getFileBrowse() {
        return FileBrowseManager.getInstance();
    }

    public LrcReadCallback getOnLrcCallback() {
        return FileBrowseManager.getInstance();
    }

    /**
     * The callbacks are left out of the text.
     */
    @Override
    public String toString() {
        return "BluetoothOption{priority=" + priority + ", reconnect=" + reconnect + ", bleIntervalMs=" + bleIntervalMs
                + ", timeoutMs=" + timeoutMs + ", mtu=" + mtu + ", scanFilterData='" + scanFilterData
                + "', enterLowPowerMode=" + enterLowPowerMode + '}';
    }
}
