package com.jieli.bluetooth.bean.base;

/**
 * 命令基类: one protocol command, by opcode.
 * type: 0 no parameter and no response, 1 parameter only, 2 parameter and response, 3 response only.
 * status: the reply status (0 ok, 1 failed, 2 unknown command or invalid parameter, 3 timeout).
 * opCodeSn: the sequence number that matches a reply to its request.
 */
public class CommandBase {
    /**
     * id is the opcode and is fixed at construction.
     */
    private final int id;
    private final String name;
    /**
     * type starts at 0 (no parameter, no response) until a subclass sets it, as
     * CommandWithParamAndResponse does with 2.
     */
    private int type;
    /**
     * status starts at 0, which reads as ok even before any reply has arrived.
     */
    private int status;
    private int opCodeSn;

    public CommandBase(int opCode, String name) {
        this.id = opCode;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOpCodeSn() {
        return opCodeSn;
    }

    public void setOpCodeSn(int opCodeSn) {
        this.opCodeSn = opCodeSn;
    }

    @Override
    public String toString() {
        return "CommandBase{id=" + id + ", name='" + name + "', type=" + type
                + ", status=" + status + ", opCodeSn=" + opCodeSn + '}';
    }
}
