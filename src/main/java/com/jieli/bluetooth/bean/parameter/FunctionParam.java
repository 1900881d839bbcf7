/*
 * Parameter that sends a function byte and a command byte, followed by optional extension bytes
 * that are set after construction.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

/**
 * 功能参数
 *
 */
public class FunctionParam extends BaseParameter {
    /**
     * 功能
     */
    private byte function;
    /**
     * 功能对应的命令标识
     */
    private byte cmd;
    /**
     * 功能对应的扩展格式数据
     */
    private byte[] extend;

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public byte getCmd() {
        return cmd;
    }

    public void setExtend(byte[] extend) {
        this.extend = extend;
    }

    public byte[] getExtend() {
        return extend;
    }

    public void setFunction(byte function) {
        this.function = function;
    }

    public byte getFunction() {
        return function;
    }

    public FunctionParam(byte function, byte cmd) {
        this.function = function;
        this.cmd = cmd;
    }

    @Override
    public byte[] getParamData() {
        byte[] params;
        // A null extend and an empty one are handled the same way, giving only the two header
        // bytes; the base op code is never added.
        if (null == extend || extend.length == 0) {
            params = new byte[]{this.function, this.cmd};
        } else {
            // Otherwise the header is followed by a copy of extend, so function 1, cmd 3 and
            // extend {7, 8} give {1, 3, 7, 8}.
            params = new byte[2 + extend.length];
            params[0] = function;
            params[1] = cmd;
            System.arraycopy(extend, 0, params, 2, extend.length);
        }
        return params;
    }
}
