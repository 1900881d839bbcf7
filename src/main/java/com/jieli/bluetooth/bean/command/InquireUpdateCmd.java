/*
 * Carries an InquireUpdateParam under the literal opcode 226. Its reply is read back through
 * getResponse as an InquireUpdateResponse once it is set.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.parameter.InquireUpdateParam;
import com.jieli.bluetooth.bean.response.InquireUpdateResponse;

/**
 * Asks whether the device can take an update (opcode 226).
 */
public class InquireUpdateCmd extends CommandWithParamAndResponse<InquireUpdateParam, InquireUpdateResponse> {

    public InquireUpdateCmd(InquireUpdateParam param) {
        super(226, "InquireUpdateCmd", param);
    }
}
