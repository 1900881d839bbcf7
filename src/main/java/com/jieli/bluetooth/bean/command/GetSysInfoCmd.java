/*
 * Pairs a GetSysInfoParam with a SysInfoResponse under opcode Command.CMD_GET_SYS_INFO. As a
 * CommandWithParamAndResponse, its response stays null until set.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.parameter.GetSysInfoParam;
import com.jieli.bluetooth.bean.response.SysInfoResponse;
import com.jieli.bluetooth.constant.Command;

/**
 * Reads the attributes of one function.
 */
public class GetSysInfoCmd extends CommandWithParamAndResponse<GetSysInfoParam, SysInfoResponse> {

    public GetSysInfoCmd(GetSysInfoParam param) {
        super(Command.CMD_GET_SYS_INFO, "GetSysInfoCmd", param);
    }
}
