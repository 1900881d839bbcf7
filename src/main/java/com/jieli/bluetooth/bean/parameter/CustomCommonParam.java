/*
 * Parameter for custom commands whose payload is built around the low eight bits of customOp;
 * subclasses override getParamData to add their own bytes after that same leading byte.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

import java.util.Arrays;

/**
 * 自定义命令参数
 *
 */
public class CustomCommonParam extends BaseParameter {

    /**
     * 自定义命令标识
     */
    private int customOp;

    public CustomCommonParam(int customOp) {
        this.customOp = customOp;
    }

    public int getCustomOp() {
        return customOp;
    }

    @Override
    public byte[] getParamData() {
        // Ignores the base op code and paramData, so customOp 3 gives the one-byte payload {3}.
        return new byte[]{(byte) this.customOp};
    }

    @Override
    public String toString() {
        return "CustomCommonParam{" +
                "xmOpCode=" + getXmOpCode() +
                "\nparamData=" + Arrays.toString(getParamData()) +
                "\ncustomOp=" + customOp +
                "}";
    }
}
