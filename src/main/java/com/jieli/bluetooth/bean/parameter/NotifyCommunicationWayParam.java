/*
 * Parameter whose payload is one byte holding the low eight bits of way, so a value of 257 is sent
 * as 1; the base class op code prefix is not used.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

public class NotifyCommunicationWayParam extends BaseParameter {

    private int way;

    public NotifyCommunicationWayParam(int way) {
        this.way = way;
    }

    public int getWay() {
        return way;
    }

    @Override
    public byte[] getParamData() {
        return new byte[]{(byte) this.way};
    }

    @Override
    public String toString() {
        return "NotifyCommunicationWayParam{" +
                "way=" + way +
                '}';
    }
}
