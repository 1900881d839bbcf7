package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.constant.Command;

/**
 * Asks the device to drop its classic link to another phone.
 */
public class DisconnectClassicBluetoothCmd extends CommandWithResponse<CommonResponse> {

    public DisconnectClassicBluetoothCmd() {
        // This has no parameter. The reply is only a CommonResponse.
        super(Command.CMD_DISCONNECT_CLASSIC, "DisconnectClassicBluetoothCmd");
    }
}
