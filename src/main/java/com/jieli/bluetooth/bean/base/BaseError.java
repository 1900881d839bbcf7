/*
 * Carries an error as a code, a sub-code, the op code of the related command and a text message.
 * The setters for code, sub-code and message return the same object, so calls can be chained.
 */
package com.jieli.bluetooth.bean.base;

public class BaseError {
    private int code;
    private int subCode;
    private int opCode;
    private String message;

    public BaseError() {
    }

    /**
     * Only the sub-code and message are given here; code is set to 0 and opCode keeps its default
     * of 0.
     */
    public BaseError(int subCode, String message) {
        this.code = 0;
        this.subCode = subCode;
        this.message = message;
    }

    public BaseError(int code, int subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public BaseError setCode(int code) {
        this.code = code;
        return this;
    }

    public int getSubCode() {
        return subCode;
    }

    public BaseError setSubCode(int subCode) {
        this.subCode = subCode;
        return this;
    }

    public int getOpCode() {
        return opCode;
    }

    /**
     * Unlike the other setters this one returns nothing, so it can only be the last call in a
     * chain.
     */
    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    public String getMessage() {
        return message;
    }

    public BaseError setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public String toString() {
        return "BaseError{" +
                "code=" + code +
                ", subCode=" + subCode +
                ", opCode=" + opCode +
                ", message='" + message + '\'' +
                '}';
    }
}
