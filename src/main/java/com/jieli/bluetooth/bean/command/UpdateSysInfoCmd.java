package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParam;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;

/**
 * The device pushes changed attributes of one function (opcode 9).
 */
public class UpdateSysInfoCmd extends CommandWithParam<UpdateSysInfoParam> {

    public UpdateSysInfoCmd(UpdateSysInfoParam param) {
        // No response type. Opcode 9 is in getValidCommandList, so the device may push it unasked.
        super(9, "UpdateSysInfoCmd", param);
    }
}
