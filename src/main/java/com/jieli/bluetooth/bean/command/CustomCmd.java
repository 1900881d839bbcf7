package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.parameter.CustomParam;

/**
 * The app's own channel (opcode 0xFF): raw bytes both ways.
 */
public class CustomCmd extends CommandWithParamAndResponse<CustomParam, CommonResponse> {

    public CustomCmd(CustomParam param) {
        // 0xFF is opcode 255. The reply is read as a plain CommonResponse.
        super(0xFF, "CustomCmd", param);
    }
}
