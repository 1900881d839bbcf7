/*
 * Unlike CustomCmdBase commands, this one declares a response type, DevicePrivateDataResponse.
 * Only a tag and the parameter reach the base.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.parameter.DevicePrivateDataParam;
import com.jieli.bluetooth.bean.response.DevicePrivateDataResponse;

/**
 * The device's private data (custom op 2).
 */
public class DevicePrivateDataCmd extends CustomCmdWithResponse<DevicePrivateDataParam, DevicePrivateDataResponse> {

    public DevicePrivateDataCmd(DevicePrivateDataParam param) {
        super("DevicePrivateDataCmd", param);
    }
}
