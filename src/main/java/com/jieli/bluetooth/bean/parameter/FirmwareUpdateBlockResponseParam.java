/*
 * Parameter whose payload is the given block bytes, unchanged, in place of what the parent class
 * would build. The array is kept and returned without copying, and a null block gives a null
 * payload.
 */
package com.jieli.bluetooth.bean.parameter;

import java.util.Arrays;

/**
 * 固件升级回复设备（request）OP
 *
 */
public class FirmwareUpdateBlockResponseParam extends FirmwareUpdateBlockParam {
    /**
     * "参数"对应的原始数据
     */
    private byte[] blockData;

    public FirmwareUpdateBlockResponseParam(byte[] blockData) {
        this.blockData = blockData;
    }

    public void setBlockData(byte[] blockData) {
        this.blockData = blockData;
    }

    public byte[] getBlockData() {
        return blockData;
    }

    @Override
    public byte[] getParamData() {
        return blockData;
    }

    @Override
    public String toString() {
        return "FirmwareUpdateBlockResponseParam{" +
                "blockData=" + Arrays.toString(blockData) +
                '}';
    }
}
