/*
 * Base for command responses, keeping the raw bytes a response was built from; the setter stores
 * the array as given and the getter returns that same array.
 */
package com.jieli.bluetooth.bean.base;

import java.util.Arrays;

/**
 * 命令的响应基类
 */
public class BaseResponse {
    /**
     * 命令原始数据
     */
    private byte[] rawData;

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
    public byte[] getRawData() {
        return rawData;
    }

    @Override
    public String toString() {
        return "BaseResponse{" +
                "rawData=" + Arrays.toString(rawData) +
                '}';
    }

}
