/*
 * Uses opcode 3 as a literal rather than a Command constant. Its TargetInfoResponse is the type
 * DeviceStatus keeps as targetInfo.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.parameter.GetTargetInfoParam;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;

/**
 * Reads the device's information (opcode 3).
 */
public class GetTargetInfoCmd extends CommandWithParamAndResponse<GetTargetInfoParam, TargetInfoResponse> {

    public GetTargetInfoCmd(GetTargetInfoParam param) {
        super(3, "GetTargetInfoCmd", param);
    }
}
