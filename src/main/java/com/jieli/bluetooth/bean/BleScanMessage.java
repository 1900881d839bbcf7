/*
 * Collects the values parsed from one advertisement. All ten fields have setters, but only
 * flagContent, pairedFlag, phoneVirtualAddress and showDialog can be read back here. The other six
 * are write-only in this class.
 */
package com.jieli.bluetooth.bean;

/**
 * What a speaker's BLE advertisement says (its manufacturer data, see ParseDataUtil.isFilterBleDevice).
 */
public class BleScanMessage {
    private int vid;
    private int pid;
    private String flagContent;
    private int pairedFlag;
    /**
     * Left null until a parser sets it, so readers of getPhoneVirtualAddress must allow for null.
     */
    private byte[] phoneVirtualAddress;
    private boolean showDialog;
    private String edrAddr;
    private int edrStatus;
    private boolean charging;
    private int quantity;

    public void setVid(int vid) {
        this.vid = vid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getFlagContent() {
        return flagContent;
    }

    public void setFlagContent(String flagContent) {
        this.flagContent = flagContent;
    }

    public int getPairedFlag() {
        return pairedFlag;
    }

    public void setPairedFlag(int pairedFlag) {
        this.pairedFlag = pairedFlag;
    }

    /**
     * Returns the stored array itself, so any change a caller makes to it also shows in this
     * message.
     */
    public byte[] getPhoneVirtualAddress() {
        return phoneVirtualAddress;
    }

    public void setPhoneVirtualAddress(byte[] phoneVirtualAddress) {
        this.phoneVirtualAddress = phoneVirtualAddress;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void setEdrAddr(String edrAddr) {
        this.edrAddr = edrAddr;
    }

    public void setEdrStatus(int edrStatus) {
        this.edrStatus = edrStatus;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
