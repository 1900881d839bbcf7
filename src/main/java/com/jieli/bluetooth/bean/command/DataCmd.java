package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParam;
import com.jieli.bluetooth.bean.parameter.DataParam;

/**
 * Raw data (opcode 1); the parameter's xmOpCode is the sub-op.
 */
public class DataCmd extends CommandWithParam<DataParam> {

    public DataCmd(DataParam param) {
        // Opcode 1 is the one whose frames carry xmOpCode in BasePacket.
        super(1, "DataCmd", param);
    }
}
