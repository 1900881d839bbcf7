package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.parameter.CustomCommonParam;

/**
 * The device asks the phone to cancel pairing (custom op 8).
 */
public class NotifyCancelPairCmd extends CustomCmdBase<CustomCommonParam> {

    public NotifyCancelPairCmd() {
        // The parameter carries only custom op 8.
        super("NotifyCancelPairCmd", new CustomCommonParam(8));
    }
}
