package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.parameter.DataParam;
import com.jieli.bluetooth.constant.Command;

/**
 * Asks the device to send the lyrics of one track (opcode 15).
 */
public class StartLrcGetCmd extends CommandWithParamAndResponse<DataParam, CommonResponse> {

    public StartLrcGetCmd(DataParam param) {
        // Only a plain CommonResponse comes back here. The device reports the end of the transfer
        // separately, with StopLrcGetCmd (opcode 16).
        super(Command.CMD_START_LRC_GET, "StartLrcGetCmd", param);
    }
}
