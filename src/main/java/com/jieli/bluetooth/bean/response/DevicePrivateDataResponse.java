/*
 * A value holder for the private-data reply: the parser stores the device's classic and BLE
 * addresses, protocol MTU, classic status and power mode through the setters, and callers read the
 * MTU back through its getter.
 */
package com.jieli.bluetooth.bean.response;

/**
 * The device's private data (custom op 2 reply), parsed by ParseDataUtil.
 */
public class DevicePrivateDataResponse extends CustomCommonResponse {
    private String breAddr;
    private String bleAddr;
    private int protocolMtu;
    private int breStatus;
    private int powerMode;

    public void setBreAddr(String breAddr) {
        this.breAddr = breAddr;
    }

    public void setBleAddr(String bleAddr) {
        this.bleAddr = bleAddr;
    }

    public int getProtocolMtu() {
        return protocolMtu;
    }

    public void setProtocolMtu(int protocolMtu) {
        this.protocolMtu = protocolMtu;
    }

    public void setBreStatus(int breStatus) {
        this.breStatus = breStatus;
    }

    public void setPowerMode(int powerMode) {
        this.powerMode = powerMode;
    }
}
