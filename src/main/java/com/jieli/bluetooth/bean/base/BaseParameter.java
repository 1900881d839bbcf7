/*
 * Base for command parameters. Subclasses override getParamData to build their own byte payload,
 * while this default version puts an optional one-byte op code in front of the raw paramData.
 */
package com.jieli.bluetooth.bean.base;

import java.util.Arrays;

/**
 * 基础命令参数
 *
 */
public class BaseParameter {
    /**
     * 命令标识
     */
    private int xmOpCode;

    /**
     * "命令参数"转字节数组
     */
    private byte[] paramData;

    public BaseParameter() {

    }


    public void setXmOpCode(int xmOpCode) {
        this.xmOpCode = xmOpCode;
    }

    public int getXmOpCode() {
        return xmOpCode;
    }

    /**
     * 获取"命令参数"转字节数组
     * @return 字节数组
     */
    public byte[] getParamData() {
        // Stays null when no paramData is set, even if xmOpCode is positive.
        byte[] params = null;
        if (paramData != null) {
            int paramDataLen = paramData.length;
            // A positive xmOpCode adds one leading byte holding its low eight bits, so xmOpCode 5
            // with paramData {1, 2} gives {5, 1, 2}; zero or a negative value leaves the data
            // alone in a new array of the same length.
            params = new byte[this.xmOpCode > 0 ? paramDataLen + 1 : paramDataLen];
            int offset = 0;
            if (this.xmOpCode > 0) {
                byte[] xiaoMiOpCode = {(byte) this.xmOpCode};
                System.arraycopy(xiaoMiOpCode, 0, params, 0, xiaoMiOpCode.length);
                offset = xiaoMiOpCode.length;
            }
            System.arraycopy(paramData, 0, params, offset, paramData.length);
        }
        return params;
    }

    public void setParamData(byte[] paramData) {
        this.paramData = paramData;
    }

    @Override
    public String toString() {
        return "BaseParameter{" +
                "xmOpCode=" + xmOpCode +
                ", paramData=" + Arrays.toString(paramData) +
                '}';
    }
}
