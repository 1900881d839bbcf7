package com.jieli.bluetooth.bean.response;

import com.jieli.bluetooth.bean.base.CommonResponse;

/**
 * Whether the device can take an update: 0 yes, otherwise the reason it cannot.
 */
public class InquireUpdateResponse extends CommonResponse {
    private final int canUpdateFlag;

    public InquireUpdateResponse(byte[] data) {
        setRawData(data);
        // An empty reply counts as flag 1, so it never reads as able to update.
        canUpdateFlag = data.length > 0 ? data[0] & 0xFF : 1;
    }

    public int getCanUpdateFlag() {
        return canUpdateFlag;
    }
}
