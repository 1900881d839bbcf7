/*
 * Packs host information into a six-byte reply: the four bytes CHexConver.intToBigBytes gives for
 * the mask, then the platform byte, then the fast mode flag.
 */
package com.jieli.bluetooth.utils;

import com.jieli.bluetooth.bean.parameter.GetHostInfoParam;

public class CommandResponseBuilder {

    /**
     * The host information: [mask, 4 bytes][platform][fast mode flag].
     */
    public static byte[] covertHostInfo(GetHostInfoParam param) {
        byte[] mask = CHexConver.intToBigBytes(param.getMask());
        // The fast mode flag is cast to a byte, so only its low eight bits are sent.
        return new byte[]{mask[0], mask[1], mask[2], mask[3], param.getPlatform(), (byte) param.getFastModeFlag()};
    }
}
