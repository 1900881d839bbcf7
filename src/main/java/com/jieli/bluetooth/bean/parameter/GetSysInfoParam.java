package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.utils.CHexConver;

/**
 * [function][attribute mask, 4 bytes big-endian]: bit n asks for attribute type n.
 */
public class GetSysInfoParam extends BaseParameter {

    public GetSysInfoParam(byte function, int mask) {
        // Example: mask 0x00000105 asks for attribute types 0, 2 and 8, and goes out as bytes 00
        // 00 01 05.
        byte[] maskBytes = CHexConver.intToBigBytes(mask);
        setParamData(new byte[]{function, maskBytes[0], maskBytes[1], maskBytes[2], maskBytes[3]});
    }
}
