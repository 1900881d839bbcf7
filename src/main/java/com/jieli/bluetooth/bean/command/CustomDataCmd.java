/*
 * Wraps a CustomDataParam in CustomCmdBase under its own tag, so it expects no response.
 */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.parameter.CustomDataParam;

/**
 * Private custom data (custom op 1).
 */
public class CustomDataCmd extends CustomCmdBase<CustomDataParam> {

    public CustomDataCmd(CustomDataParam param) {
        super("CustomDataCmd", param);
    }
}
