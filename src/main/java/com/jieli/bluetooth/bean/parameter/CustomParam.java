/*
 * Parameter that sends its data bytes as they are, without the base op code prefix; toString shows
 * the data in hex.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.utils.CHexConver;

/**
 * 自定义数据参数
 */
public class CustomParam extends BaseParameter {

    private byte[] data;

    public CustomParam(byte[] data) {
        this.data = data;
    }

    public CustomParam() {
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getParamData() {
        // Returns an empty array instead of null when no data is set, and otherwise the stored
        // array itself rather than a copy.
        if (data == null) return new byte[0];
        return data;
    }

    @Override
    public String toString() {
        return "CustomParam{" +
                "data=" + (data == null ? "null" : CHexConver.byte2HexStr(data, data.length)) +
                '}';
    }
}
