/*
 * Parameter holding fixed data bytes, using the same layout as the base class: one leading op code
 * byte when getXmOpCode is positive, then the data.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

/**
 * 携带数据参数的情况
 *
 */
public class DataParam extends BaseParameter {

    private byte[] data;

    public DataParam(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getParamData() {
        // Null data gives a null payload; op code 2 with data {4} gives {2, 4}, and op code 0
        // gives just {4}.
        byte[] params = null;
        if (this.data != null) {
            int paramDataLen = this.data.length;
            params = new byte[getXmOpCode() > 0 ? paramDataLen + 1 : paramDataLen];
            int offset = 0;
            if (getXmOpCode() > 0) {
                byte[] xiaoMiOpCode = {(byte) getXmOpCode()};
                System.arraycopy(xiaoMiOpCode, 0, params, 0, xiaoMiOpCode.length);
                offset = xiaoMiOpCode.length;
            }
            System.arraycopy(this.data, 0, params, offset, this.data.length);
        }
        return params;
    }
}
