/*
 * Command that expects a response of a CommonResponse subtype. The constructor passes the op code
 * and tag on and calls setType(3); the response stays null until setResponse is called.
 */
package com.jieli.bluetooth.bean.base;

/**
 * 带响应参数的情况
 */
public class CommandWithResponse<R extends CommonResponse> extends CommandBase {

    /**
     * 命令响应
     */
    private R response;

    public CommandWithResponse(int opCode, String tag) {
        super(opCode,  tag);
        setType(3);
    }

    public void setResponse(R response) {
        this.response = response;
    }

    public R getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "CommandWithResponse{" +
                "response=" + response +
                "}\n" + super.toString();
    }
}
