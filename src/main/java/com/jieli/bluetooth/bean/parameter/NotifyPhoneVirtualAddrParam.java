/*
 * Custom parameter with custom op 9 that sends the phone's virtual address bytes after the op
 * byte.
 */
package com.jieli.bluetooth.bean.parameter;

/**
 * APP手机蓝牙虚拟地址
 *
 */
public class NotifyPhoneVirtualAddrParam extends CustomCommonParam {

    private byte[] virtualAddr;

    public NotifyPhoneVirtualAddrParam(byte[] virtualAddr) {
        super(9);
        this.virtualAddr = virtualAddr;
    }

    public byte[] getVirtualAddr() {
        return virtualAddr;
    }

    @Override
    public byte[] getParamData() {
        // A null or empty address still gives the one op byte, while a six-byte address gives a
        // seven-byte payload.
        int virtualAddrLen = this.virtualAddr == null ? 0 : this.virtualAddr.length;
        byte[] params = new byte[virtualAddrLen + 1];
        params[0] = (byte) getCustomOp();
        if (virtualAddrLen > 0) {
            System.arraycopy(this.virtualAddr, 0, params, 1, virtualAddrLen);
        }
        return params;
    }
}
