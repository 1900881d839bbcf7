/*
 * Decodes the target-info reply into typed fields in a single pass: the payload is split into
 * attribute entries, each entry's type picks the field its value fills, and the getters return the
 * results. A field whose type is absent, empty or the wrong size keeps its Java default (null, 0
 * or false). When a type appears twice, the later entry overwrites the earlier one.
 */
package com.jieli.bluetooth.bean.response;

import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.ParseDataUtil;

import java.util.List;

/**
 * The device's information (reply to opcode 3): a list of [len, type, value] entries; the request's
 * mask bit n asks for type n. Types: 0 version name, 1 protocol version, 2 license (texts);
 * 3 platform; 4 EDR address, 5 BLE address (6 bytes each); 6 EDR profile; 7 EDR status;
 * 8 function mask (4 bytes, bit n = function n); 9 current function; 10 volume; 11 max volume;
 * 12 battery; 13 mandatory upgrade flag; 14 double backup; 15 ST SDK (one byte each).
 */
public class TargetInfoResponse extends CommonResponse {
    /**
     * These constants are both the switch labels and the type numbers used in the request mask, so
     * a type's bit is 1 << its value; for example, EDR_ADDR 4 is mask bit 0x10.
     */
    public static final int VERSION_NAME = 0, PROTOCOL_VERSION = 1, LICENSE = 2, PLATFORM = 3, EDR_ADDR = 4,
            BLE_ADDR = 5, EDR_PROFILE = 6, EDR_STATUS = 7, FUNCTION_MASK = 8, CUR_FUNCTION = 9, VOLUME = 10,
            MAX_VOL = 11, QUANTITY = 12, MANDATORY_UPGRADE = 13, DOUBLE_BACKUP = 14, ST_SDK = 15;

    private String versionName;
    private String protocolVersion;
    private String license;
    private int platform;
    private String edrAddr;
    private String bleAddr;
    private int edrProfile;
    private int edrStatus;
    private int functionMask;
    private byte curFunction;
    private int volume;
    private int maxVol;
    private int quantity;
    private int mandatoryUpgradeFlag;
    private boolean supportDoubleBackup;
    private boolean stSdk;

    public TargetInfoResponse(byte[] data) {
        setRawData(data);
        List<AttrBean> attrs = ParseDataUtil.coverParamDataToAttrBeans(data);
        // A payload that does not parse leaves every field at its default, while the raw bytes
        // stay stored.
        if (attrs == null) return;
        for (AttrBean attr : attrs) {
            byte[] v = attr.getAttrData();
            // Empty values are skipped before the switch, so the one-byte cases can read v[0]
            // without an index error.
            if (v.length == 0) continue;
            switch (attr.getType()) {
                // Text values are decoded with the platform's default charset.
                case VERSION_NAME: versionName = new String(v); break;
                case PROTOCOL_VERSION: protocolVersion = new String(v); break;
                case LICENSE: license = new String(v); break;
                // For the one-byte types only the first byte counts, and any extra bytes are
                // ignored.
                case PLATFORM: platform = CHexConver.byteToInt(v[0]); break;
                // An address of any length other than 6 is dropped, leaving the field null.
                case EDR_ADDR: if (v.length == 6) edrAddr = BluetoothUtil.hexDataCovetToAddress(v); break;
                case BLE_ADDR: if (v.length == 6) bleAddr = BluetoothUtil.hexDataCovetToAddress(v); break;
                case EDR_PROFILE: edrProfile = CHexConver.byteToInt(v[0]); break;
                case EDR_STATUS: edrStatus = CHexConver.byteToInt(v[0]); break;
                // A mask that is not exactly 4 bytes leaves 0. Bit n of the result marks function
                // n, so 0x05 means functions 0 and 2.
                case FUNCTION_MASK: if (v.length == 4) functionMask = CHexConver.bytesToInt(v); break;
                // Kept as the raw byte rather than converted through byteToInt like its
                // neighbours.
                case CUR_FUNCTION: curFunction = v[0]; break;
                case VOLUME: volume = CHexConver.byteToInt(v[0]); break;
                case MAX_VOL: maxVol = CHexConver.byteToInt(v[0]); break;
                case QUANTITY: quantity = CHexConver.byteToInt(v[0]); break;
                case MANDATORY_UPGRADE: mandatoryUpgradeFlag = CHexConver.byteToInt(v[0]); break;
                // Only a value of exactly 1 reads as true; 0 and every other byte read as false.
                case DOUBLE_BACKUP: supportDoubleBackup = v[0] == 1; break;
                case ST_SDK: stSdk = v[0] == 1; break;
                // Types above 15 are ignored without error.
                default: break;
            }
        }
    }

    public String getVersionName() {
        return versionName;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getLicense() {
        return license;
    }

    public int getPlatform() {
        return platform;
    }

    public String getEdrAddr() {
        return edrAddr;
    }

    public String getBleAddr() {
        return bleAddr;
    }

    public int getEdrProfile() {
        return edrProfile;
    }

    public int getEdrStatus() {
        return edrStatus;
    }

    public int getFunctionMask() {
        return functionMask;
    }

    public byte getCurFunction() {
        return curFunction;
    }

    public int getVolume() {
        return volume;
    }

    public int getMaxVol() {
        return maxVol;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getMandatoryUpgradeFlag() {
        return mandatoryUpgradeFlag;
    }

    public boolean isSupportDoubleBackup() {
        return supportDoubleBackup;
    }

    public boolean isStSdk() {
        return stSdk;
    }

    @Override
    public String toString() {
        // Prints every decoded field for logging; a missing text or address prints as 'null'
        // inside the quotes.
        return "TargetInfoResponse{versionName='" + versionName + "', protocolVersion='" + protocolVersion + "', license='" + license
                + "', platform=" + platform + ", edrAddr='" + edrAddr + "', bleAddr='" + bleAddr + "', edrProfile=" + edrProfile
                + ", edrStatus=" + edrStatus + ", functionMask=" + functionMask + ", curFunction=" + curFunction + ", volume=" + volume
                + ", maxVol=" + maxVol + ", quantity=" + quantity + ", mandatoryUpgradeFlag=" + mandatoryUpgradeFlag
                + ", supportDoubleBackup=" + supportDoubleBackup + ", stSdk=" + stSdk + '}';
    }
}
