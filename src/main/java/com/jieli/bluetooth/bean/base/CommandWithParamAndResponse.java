/*
 * A command base whose parameter is fixed at construction and whose response is filled in later.
 * The two type arguments bind each subclass to its own parameter and response classes.
 */
package com.jieli.bluetooth.bean.base;

/**
 * 带命令参数和响应的情况
 */
public class CommandWithParamAndResponse<P extends BaseParameter, R extends CommonResponse> extends CommandBase {
    private final P param;
    private R response;

    public CommandWithParamAndResponse(int opCode, String tag, P param) {
        super(opCode, tag);
        // Type 2 marks a command that carries a parameter and expects a response.
        setType(2);
        this.param = param;
    }

    public P getParam() {
        return param;
    }

    public R getResponse() {
        return response;
    }

    /**
     * response stays null until this is called, so callers must check it before use.
     */
    public void setResponse(R response) {
        this.response = response;
    }

    @Override
    public String toString() {
        // The subclass part comes first, then a newline, then the base fields.
        return "CommandWithParamAndResponse{param=" + param + ", response=" + response + "}\n" + super.toString();
    }
}
