package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.parameter.DeviceBluetoothNotifyParam;

/**
 * The device enters (0) or leaves (1) low power (custom op 5).
 */
public class DeviceBluetoothNotifyCmd extends CustomCmdBase<DeviceBluetoothNotifyParam> {

    public DeviceBluetoothNotifyCmd(int btOp) {
        // btOp is passed on as given: 0 enters low power and 1 leaves it.
        super("DeviceBluetoothNotifyCmd", new DeviceBluetoothNotifyParam(btOp));
    }
}
