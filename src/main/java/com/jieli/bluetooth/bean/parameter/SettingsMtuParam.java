package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

/**
 * The protocol MTU asked for, 2 bytes big-endian.
 */
public class SettingsMtuParam extends BaseParameter {

    public SettingsMtuParam(int mtu) {
        // Example: mtu 512 is sent as 02 00. Bits above 16 are dropped.
        setParamData(new byte[]{(byte) (mtu >> 8), (byte) mtu});
    }
}
