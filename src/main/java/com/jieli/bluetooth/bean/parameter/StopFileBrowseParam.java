package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

/**
 * Why the device ended a folder listing: 0 a page was sent and more remain, 1 the folder's end was
 * reached, 2 the device broke off, above 2 the read failed.
 */
public class StopFileBrowseParam extends BaseParameter {
    /**
     * This is a signed byte, so a reason above 127 reads negative. Mask with & 0xFF before
     * comparing against 2.
     */
    private final byte reason;

    public StopFileBrowseParam(byte reason) {
        this.reason = reason;
        setParamData(new byte[]{reason});
    }

    public byte getReason() {
        return reason;
    }
}
