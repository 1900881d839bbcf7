package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.parameter.CustomCommonParam;

/**
 * The device tells that SPP is connected (custom op 4).
 */
public class NotifySppStatusCmd extends CustomCmdBase<CustomCommonParam> {

    public NotifySppStatusCmd() {
        // The parameter carries only custom op 4.
        super("NotifySppStatusCmd", new CustomCommonParam(4));
    }
}
