/*
 * Command that carries a parameter of a BaseParameter subtype. The constructor passes the op code
 * and tag to CommandBase and calls setType(1), and toString prints only the parameter.
 */
package com.jieli.bluetooth.bean.base;

/**
 * 带命令参数的情况
 */
public class CommandWithParam<P extends BaseParameter> extends CommandBase {

    /**
     * 命令参数
     */
    private P param;

    public CommandWithParam(int opCode, String tag, P param) {
        super(opCode, tag);
        setType(1);
        this.param = param;
    }

    public void setParam(P param) {
        this.param = param;
    }

    public P getParam() {
        return param;
    }

    @Override
    public String toString() {
        return "CommandWithParam{" +
                "param=" + param +
                "}";
    }
}
