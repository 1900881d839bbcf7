/*
 * Response base that adds an op code field next to the raw bytes inherited from BaseResponse, and
 * toString prints both of them.
 */
package com.jieli.bluetooth.bean.base;

import java.util.Arrays;

/**
 * 通用的响应基类
 */
public class CommonResponse extends BaseResponse {

    private int xmOpCode;


    public int getXmOpCode() {
        return xmOpCode;
    }

    public void setXmOpCode(int xmOpCode) {
        this.xmOpCode = xmOpCode;
    }

    @Override
    public String toString() {
        return "CommonResponse{" +
                "rawData=" + Arrays.toString(getRawData()) +
                "xmOpCode=" + xmOpCode +
                "}";
    }
}
