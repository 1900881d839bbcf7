package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandWithParam;
import com.jieli.bluetooth.bean.parameter.CustomCommonParam;

/**
 * 自定义命令, without a response: opcode 240, told apart by the custom op byte of its parameter.
 */
public class CustomCmdBase<P extends CustomCommonParam> extends CommandWithParam<P> {

    public CustomCmdBase(String tag, P param) {
        // Every subclass shares opcode 240, so only the parameter's custom op byte tells them
        // apart.
        super(240, tag, param);
    }
}
