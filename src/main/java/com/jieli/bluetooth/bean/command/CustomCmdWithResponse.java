/*
 * Custom command built with op code 240 and a CustomCommonParam. setCustomResponse stores the
 * typed response here and also passes it to the inherited setResponse, so both getters return the
 * same object.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.parameter.CustomCommonParam;
import com.jieli.bluetooth.bean.response.CustomCommonResponse;

/**
 * 自定义命令，带响应参数的情况
 */
public class CustomCmdWithResponse<P extends CustomCommonParam, R extends CustomCommonResponse> extends CommandWithParamAndResponse {

    private R customResponse;
    public CustomCmdWithResponse(String tag, P param) {
        super(240, tag, param);
    }

    public R getCustomResponse() {
        return customResponse;
    }

    public void setCustomResponse(R customResponse) {
        this.customResponse = customResponse;
        setResponse(customResponse);
    }
}
