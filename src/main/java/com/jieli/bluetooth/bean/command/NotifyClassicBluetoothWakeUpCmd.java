package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.constant.Command;

/**
 * Asks the device to wake its classic Bluetooth side.
 */
public class NotifyClassicBluetoothWakeUpCmd extends CommandWithResponse<CommonResponse> {

    public NotifyClassicBluetoothWakeUpCmd() {
        // This has no parameter. The reply is only a CommonResponse.
        super(Command.CMD_CLASSIC_WAKE_UP, "NotifyClassicBluetoothWakeUpCmd");
    }
}
