/*
 * Reads the accepted MTU from the first two bytes of the reply and keeps the raw reply.
 */
package com.jieli.bluetooth.bean.response;

import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.utils.CHexConver;

/**
 * The protocol MTU the device accepted, 2 bytes big-endian.
 */
public class SettingsMtuResponse extends CommonResponse {
    private final int realMtu;

    public SettingsMtuResponse(byte[] data) {
        setRawData(data);
        // A reply shorter than two bytes yields 0; under the big-endian layout, bytes 0x01 0x04
        // give 260.
        realMtu = data.length >= 2 ? CHexConver.bytesToInt(data[0], data[1]) : 0;
    }

    public int getRealMtu() {
        return realMtu;
    }
}
