package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.parameter.DataParam;

/**
 * The device ends a lyric transfer (opcode 16); its status is the first parameter byte, 0 when the
 * lyrics were all sent.
 */
public class StopLrcGetCmd extends CommandWithParamAndResponse<DataParam, CommonResponse> {

    public StopLrcGetCmd(DataParam param) {
        // The device sends this too. 16 must stay in Command.getValidCommandList, or the device
        // gets a status-2 reply.
        super(16, "StopLrcGetCmd", param);
    }
}
