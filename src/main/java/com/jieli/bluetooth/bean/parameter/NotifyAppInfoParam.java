/*
 * Parameter whose payload is one byte, the low eight bits of xiaoMiFlag, with the base op code
 * prefix left out.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

/**
 * 通知APP当前信息标识
 *
 */
public class NotifyAppInfoParam extends BaseParameter {

    /**
     * 小蜜蓝牙内部标识
     */
    private int xiaoMiFlag;

    public NotifyAppInfoParam(int xiaoMiFlag) {
        this.xiaoMiFlag = xiaoMiFlag;
    }

    public int getXiaoMiFlag() {
        return xiaoMiFlag;
    }

    @Override
    public byte[] getParamData() {
        return new byte[]{(byte) this.xiaoMiFlag};
    }
}
