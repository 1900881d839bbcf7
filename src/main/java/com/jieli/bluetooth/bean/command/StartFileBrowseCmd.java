package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.parameter.PathDataParam;
import com.jieli.bluetooth.constant.Command;

/**
 * Asks the device to list a folder page, or to play a file (opcode 12).
 */
public class StartFileBrowseCmd extends CommandWithParamAndResponse<PathDataParam, CommonResponse> {

    public StartFileBrowseCmd(PathDataParam param) {
        // The reply is a plain CommonResponse. The device later marks the end of the listing with
        // StopFileBrowseCmd (opcode 13), and that command carries the reason.
        super(Command.CMD_START_FILE_BROWSE, "StartFileBrowseCmd", param);
    }
}
