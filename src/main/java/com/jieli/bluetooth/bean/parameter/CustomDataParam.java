/*
 * Custom parameter with custom op 1 that sends a private op code followed by optional data bytes.
 */
package com.jieli.bluetooth.bean.parameter;

/**
 * 自定义数据参数
 *
 */
public class CustomDataParam extends CustomCommonParam {

    /**
     * 私有命令标识
     */
    private int privateOpCode;
    /**
     * 私有命令标识对应的数据
     */
    private byte[] data;

    public CustomDataParam(int privateOpCode, byte[] data) {
        super(1);
        this.privateOpCode = privateOpCode;
        this.data = data;
    }

    public int getPrivateOpCode() {
        return privateOpCode;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getParamData() {
        byte[] params;
        // Null or empty data gives only the two header bytes; privateOpCode 7 with data {9, 8}
        // gives {1, 7, 9, 8}, each header value cut to its low eight bits.
        if (this.data == null || this.data.length <= 0) {
            params = new byte[]{(byte) getCustomOp(), (byte) this.privateOpCode};
        } else {
            params = new byte[this.data.length + 2];
            System.arraycopy(new byte[]{(byte) getCustomOp(), (byte) this.privateOpCode}, 0, params, 0, 2);
            System.arraycopy(this.data, 0, params, 2, this.data.length);
        }
        return params;
    }
}
