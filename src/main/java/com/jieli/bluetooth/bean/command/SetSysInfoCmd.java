/*
 * The writing counterpart of GetSysInfoCmd, built on the same base class but with opcode
 * Command.CMD_SET_SYS_INFO and a CommonResponse reply.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.parameter.SetSysInfoParam;
import com.jieli.bluetooth.constant.Command;

/**
 * Sets attributes of one function (the volume, for one).
 */
public class SetSysInfoCmd extends CommandWithParamAndResponse<SetSysInfoParam, CommonResponse> {

    public SetSysInfoCmd(SetSysInfoParam param) {
        super(Command.CMD_SET_SYS_INFO, "SetSysInfoCmd", param);
    }
}
