/*
 * Custom parameter with custom op 5 whose payload is always two bytes: that op byte, then the low
 * eight bits of btOp.
 */
package com.jieli.bluetooth.bean.parameter;

/**
 * 设备蓝牙通知参数
 *
 */
public class DeviceBluetoothNotifyParam extends CustomCommonParam {

    /**
     * 蓝牙当前状态标识
     */
    private int btOp;

    public DeviceBluetoothNotifyParam(int btOp) {
        super(5);
        this.btOp = btOp;
    }

    public int getBtOp() {
        return btOp;
    }

    @Override
    public byte[] getParamData() {
        return new byte[]{(byte) getCustomOp(), (byte) this.btOp};
    }
}
