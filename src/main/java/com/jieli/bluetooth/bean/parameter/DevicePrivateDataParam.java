/*
 * Custom parameter with custom op 2 that sends a five-byte payload: the op byte followed by
 * privateValue.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.utils.CHexConver;

/**
 * 设备自定义参数
 *
 */
public class DevicePrivateDataParam extends CustomCommonParam {

    /**
     * 自定义值
     */
    private int privateValue;

    public DevicePrivateDataParam(int privateValue) {
        super(2);
        this.privateValue = privateValue;
    }

    @Override
    public byte[] getParamData() {
        byte[] params = new byte[5];
        byte[] customOp = {(byte) getCustomOp()};
        System.arraycopy(customOp, 0, params, 0, customOp.length);
        // Exactly four bytes are copied from the intToBigBytes result into offsets 1 to 4, so that
        // result must hold at least four bytes.
        byte[] privateValueBytes = CHexConver.intToBigBytes(this.privateValue);
        System.arraycopy(privateValueBytes, 0, params, 1, 4);
        return params;
    }
}
