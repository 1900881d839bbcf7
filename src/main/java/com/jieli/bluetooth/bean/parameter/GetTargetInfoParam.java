/*
 * Parameter that asks for target information by sending an info mask and a platform byte in a
 * five-byte payload.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.utils.CHexConver;

/**
 * 目标设备命令参数
 *
 */
public class GetTargetInfoParam extends BaseParameter {
    /**
     * 信息掩码
     */
    private int mask;
    /**
     * 平台
     */
    private byte platform;

    public void setPlatform(byte platform) {
        this.platform = platform;
    }

    public byte getPlatform() {
        return platform;
    }

    public GetTargetInfoParam(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return this.mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    @Override
    public byte[] getParamData() {
        // Layout is the mask bytes from intToBigBytes starting at offset 0, then the platform byte
        // at offset 4, which is 0 unless setPlatform was called. The whole converted array is
        // copied, so it must not be longer than four bytes.
        byte[] params = new byte[5];
        byte[] maskBtyes = CHexConver.intToBigBytes(this.mask);
        System.arraycopy(maskBtyes, 0, params, 0, maskBtyes.length);
        params[4] = platform;
        return params;
    }

    @Override
    public String toString() {
        return "GetTargetInfoParam{" +
                "mask=" + mask +
                '}';
    }
}
