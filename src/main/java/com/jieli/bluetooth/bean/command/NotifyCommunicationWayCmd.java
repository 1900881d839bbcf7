package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.parameter.NotifyCommunicationWayParam;

/**
 * Tells the device which link (0 BLE, 1 SPP) carries the protocol (opcode 11).
 */
public class NotifyCommunicationWayCmd extends CommandWithParamAndResponse<NotifyCommunicationWayParam, CommonResponse> {

    public NotifyCommunicationWayCmd(NotifyCommunicationWayParam param) {
        // The link values in the parameter match BluetoothOption's priority: 0 means BLE and 1
        // means SPP.
        super(11, "NotifyCommunicationWayCmd", param);
    }
}
