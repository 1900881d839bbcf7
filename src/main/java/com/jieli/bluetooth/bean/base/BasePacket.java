package com.jieli.bluetooth.bean.base;

import java.util.Arrays;

/**
 * One decoded protocol frame (see ParseHelper for the layout).
 * type 1 is a command, 0 a reply; hasResponse 1 asks for a reply. For opcode 1 (data) xmOpCode is
 * the sub-op and paramData the bytes after it; for the other opcodes paramData is the whole payload.
 */
public class BasePacket {
    private int type;
    private int hasResponse;
    private int opCode;
    /**
     * This is the sequence number that pairs a reply with its request.
     */
    private int opCodeSn;
    /**
     * This is meaningful only when opCode is 1. Otherwise it keeps whatever was set, 0 by default.
     */
    private int xmOpCode;
    private int status;
    private byte[] paramData;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getHasResponse() {
        return hasResponse;
    }

    public void setHasResponse(int hasResponse) {
        this.hasResponse = hasResponse;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    public int getOpCodeSn() {
        return opCodeSn;
    }

    public void setOpCodeSn(int opCodeSn) {
        this.opCodeSn = opCodeSn;
    }

    public int getXmOpCode() {
        return xmOpCode;
    }

    public void setXmOpCode(int xmOpCode) {
        this.xmOpCode = xmOpCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public byte[] getParamData() {
        return paramData;
    }

    public void setParamData(byte[] paramData) {
        this.paramData = paramData;
    }

    @Override
    public String toString() {
        // When paramData is null, Arrays.toString prints "null" and does not throw.
        return "BasePacket{type=" + type + ", hasResponse=" + hasResponse + ", opCode=" + opCode
                + ", opCodeSn=" + opCodeSn + ", xmOpCode=" + xmOpCode + ", status=" + status
                + ", paramData=" + Arrays.toString(paramData) + '}';
    }
}
