package com.jieli.bluetooth.constant;

/**
 * Error texts, for the sub-codes BluetoothOperationImpl looks up. A sub-code is (code << 12) | n.
 */
public class ErrorCode {

    public static String code2Msg(int code, int subCode) {
        switch (subCode) {
            // 8196 is (2 << 12) | 4, and 8198 below is (2 << 12) | 6.
            case 8196: return "no cached classic device";
            case 8198: return "bond failed";
            default: return "error " + code + "/" + subCode;
        }
    }
}
