/*
 * Target info parameter that adds a fast mode flag and leaves building the payload to
 * CommandResponseBuilder.covertHostInfo, which is given this whole object.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.utils.CommandResponseBuilder;

/**
 * 主机信息命令参数
 *
 */
public class GetHostInfoParam extends GetTargetInfoParam {
    public static final int FLAG_NO_SUPPORT_FAST_MODE = 0;
    public static final int FLAG_SUPPORT_FAST_MODE = 1;

    /**
     * 快速连接标志位
     */
    private int fastModeFlag = FLAG_NO_SUPPORT_FAST_MODE;

    public GetHostInfoParam(int mask) {
        super(mask);
    }

    public int getFastModeFlag() {
        return fastModeFlag;
    }

    public void setFastModeFlag(int fastModeFlag) {
        this.fastModeFlag = fastModeFlag;
    }

    @Override
    public byte[] getParamData() {
        return CommandResponseBuilder.covertHostInfo(this);
    }

    @Override
    public String toString() {
        return "GetHostInfoParam{" +
                "mask=" + getMask() +
                ",fastModeFlag=" + fastModeFlag +
                '}';
    }
}
