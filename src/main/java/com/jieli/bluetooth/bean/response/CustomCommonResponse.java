package com.jieli.bluetooth.bean.response;

import com.jieli.bluetooth.bean.base.CommonResponse;

/**
 * The reply to a private (opcode 240) command.
 */
public class CustomCommonResponse extends CommonResponse {
}
