/*
 * Holds one attribute as a type byte plus its data bytes, and getData turns them into a record
 * that starts with a length byte.
 */
package com.jieli.bluetooth.bean.base;

import java.util.Arrays;

/**
 * 属性实体类
 */
public class AttrBean {
    /**
     * 属性数据
     */
    private byte[] attrData;
    private byte type;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setAttrData(byte[] attrData) {
        this.attrData = attrData;
    }

    public byte[] getAttrData() {
        return attrData;
    }

    /**
     * 获取数据
     * @return 原始数据
     */
    public byte[] getData() {
        byte[] params = new byte[attrData.length + 2];
        // The length byte counts the type byte and the data but not itself, so three data bytes
        // give a five-byte array whose first byte is 4; attrData must be set before this is
        // called.
        params[0] = (byte) (params.length - 1);
        params[1] = type;
        System.arraycopy(attrData, 0, params, 2, attrData.length);
        return params;
    }

    @Override
    public String toString() {
        return "AttrBean{" +
                "type=" + type +
                ", attrData=" + Arrays.toString(attrData) +
                '}';
    }
}
