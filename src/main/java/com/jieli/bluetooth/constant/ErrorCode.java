package com.jieli.bluetooth.constant;

/**
 * Error texts. A sub-code is (code << 12) | n.
 */
public class ErrorCode {

    public static String code2Msg(int code, int subCode) {
        switch (subCode) {
            case 4097: return "parameter error";
            case 4102: return "pair or unpair failed";
            case 4104: return "connect classic device failed";
            case 4112: return "GATT service or characteristic missing";
            case 4113: return "remove history device failed";
            case 4114: return "no GATT for MTU";
            case 4115: return "MTU request failed";
            case 8193: return "no GATT or service discovery failed";
            case 8194: return "scan refused in update mode";
            case 8196: return "no cached classic device";
            case 8197: return "classic device already connected";
            case 8198: return "bond failed";
            case 12290: return "send failed";
            case 12291: return "pair timeout";
            case 12292: return "bad response";
            case 12293: return "data format error";
            case 12294: return "SPP write failed";
            case 16385: return "update failed";
            case 20481: return "auth failed";
            default: return "error " + code + "/" + subCode;
        }
    }
}
