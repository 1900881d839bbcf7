package com.jieli.bluetooth.bean;

import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;

/**
 * One item for DataHandler: type 0 an outgoing packet (with an optional reply callback and
 * timeout), type 1 raw bytes received from the device.
 */
public class DataInfo {
    private int type;
    private byte[] recvData;
    private BasePacket basePacket;
    /**
     * This is used only for type 0 items. It stays 0 unless set.
     */
    private int timeoutMs;
    /**
     * This may stay null when a type 0 packet wants no reply.
     */
    private CommandCallback callback;

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getRecvData() {
        return recvData;
    }

    /**
     * The array is kept as given, not copied.
     */
    public void setRecvData(byte[] recvData) {
        this.recvData = recvData;
    }

    public BasePacket getBasePacket() {
        return basePacket;
    }

    public void setBasePacket(BasePacket basePacket) {
        this.basePacket = basePacket;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public CommandCallback getCallback() {
        return callback;
    }

    public void setCallback(CommandCallback callback) {
        this.callback = callback;
    }
}
