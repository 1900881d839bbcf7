/*
 * Parameter for the update inquiry whose payload is the updateFileFlagData array as last set, with
 * no base op code prefix. It stays null until setUpdateFileFlagData is called, so the payload is
 * null until then too.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

import java.util.Arrays;

/**
 * 询问升级命令参数
 *
 */
public class InquireUpdateParam extends BaseParameter {

    /**
     * 原始数据
     */
    private byte[] updateFileFlagData;

    public byte[] getUpdateFileFlagData() {
        return updateFileFlagData;
    }

    public void setUpdateFileFlagData(byte[] updateFileFlagData) {
        this.updateFileFlagData = updateFileFlagData;
    }

    @Override
    public byte[] getParamData() {
        return updateFileFlagData;
    }

    @Override
    public String toString() {
        return "InquireUpdateParam{" +
                "updateFileFlagData=" + Arrays.toString(updateFileFlagData) +
                '}';
    }
}
