package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.parameter.FunctionParam;
import com.jieli.bluetooth.constant.Command;

/**
 * Runs one command of a device function (play, next, dial, set time...).
 */
public class FunctionCmd extends CommandWithParamAndResponse<FunctionParam, CommonResponse> {

    public FunctionCmd(FunctionParam param) {
        // The function and the command to run travel in FunctionParam. The reply holds only the
        // common status.
        super(Command.CMD_FUNCTION, "FunctionCmd", param);
    }
}
