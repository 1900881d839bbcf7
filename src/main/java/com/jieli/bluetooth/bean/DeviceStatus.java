/*
 * A plain mutable holder for one connection's state. It has no logic beyond getters, setters and
 * toString. Every field keeps its Java default (false, 0 or null) until a caller sets it.
 */
package com.jieli.bluetooth.bean;

import com.jieli.bluetooth.bean.response.TargetInfoResponse;

/**
 * What is known of one device while it is connected (kept by DeviceStatusManager).
 */
public class DeviceStatus {
    private boolean auth;
    private boolean authProgressResult;
    private boolean enterLowPowerMode;
    /**
     * Starts at 0 until setConnectStatus is called, so 0 cannot be told apart from a status never
     * set.
     */
    private int connectStatus;
    /**
     * Null until set; toString then prints the text 'null' between the quotes.
     */
    private String reConnectEdrAddress;
    /**
     * Holds the reply type of GetTargetInfoCmd. It stays null before that reply has been stored.
     */
    private TargetInfoResponse targetInfo;

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public boolean isAuthProgressResult() {
        return authProgressResult;
    }

    public void setAuthProgressResult(boolean authProgressResult) {
        this.authProgressResult = authProgressResult;
    }

    public boolean isEnterLowPowerMode() {
        return enterLowPowerMode;
    }

    public void setEnterLowPowerMode(boolean enterLowPowerMode) {
        this.enterLowPowerMode = enterLowPowerMode;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }

    public String getReConnectEdrAddress() {
        return reConnectEdrAddress;
    }

    public void setReConnectEdrAddress(String reConnectEdrAddress) {
        this.reConnectEdrAddress = reConnectEdrAddress;
    }

    public TargetInfoResponse getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(TargetInfoResponse targetInfo) {
        this.targetInfo = targetInfo;
    }

    @Override
    public String toString() {
        // targetInfo is printed through its own toString, so this line is only as detailed as that
        // class makes it.
        return "DeviceStatus{auth=" + auth + ", authProgressResult=" + authProgressResult + ", enterLowPowerMode=" + enterLowPowerMode
                + ", connectStatus=" + connectStatus + ", reConnectEdrAddress='" + reConnectEdrAddress + "', targetInfo=" + targetInfo + '}';
    }
}
