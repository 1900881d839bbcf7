package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.parameter.StopFileBrowseParam;

/**
 * The device ends a folder listing, with a reason (opcode 13).
 */
public class StopFileBrowseCmd extends CommandWithParamAndResponse<StopFileBrowseParam, CommonResponse> {

    public StopFileBrowseCmd(StopFileBrowseParam param) {
        // The device sends this command, so 13 must stay in Command.getValidCommandList. Otherwise
        // it gets a status-2 reply.
        super(13, "StopFileBrowseCmd", param);
    }
}
