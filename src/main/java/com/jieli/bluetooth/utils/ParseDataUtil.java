/*
 * Decodes raw Bluetooth payloads into bean objects. Most methods walk length-type-value runs in
 * which the length byte counts the type byte plus the value bytes. parseCustomCmdResponse hands
 * one custom command's reply to parseTargetInfo, which reads addresses, MTU, status and power
 * mode. isFilterBleDevice scans advertising records for manufacturer data and passes it to
 * parseBleScanMsg, then keeps only messages that match the scan filter and pairing rules. The
 * methods hold no state of their own, but decoding an MTU tag also pushes that value into
 * ParseHelper's maximum communication MTU, which other code shares.
 */
package com.jieli.bluetooth.utils;

import android.text.TextUtils;
import android.util.Log;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.command.CustomCmdBase;
import com.jieli.bluetooth.bean.command.CustomCmdWithResponse;
import com.jieli.bluetooth.bean.parameter.CustomCommonParam;
import com.jieli.bluetooth.bean.response.CustomCommonResponse;
import com.jieli.bluetooth.bean.response.DevicePrivateDataResponse;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.tool.ParseHelper;
import com.jieli.filebrowse.FileBrowseUtil;
import com.jieli.filebrowse.bean.SDCardBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 解析蓝牙数据工具类
 */
public class ParseDataUtil {
    /**
     * Tag for the log calls made by the parsing methods; the attribute and SD card converters log
     * under their own tag instead.
     */
    private static String logTag = "ParseDataUtil";
    //解析命令回调
    public static CustomCommonResponse parseCustomCmdResponse(CommandBase commandBase) {
        // Only commands with id 240 are handled; any other id, or a null command, gives null.
        if (null != commandBase && commandBase.getId() == 240) {
            // Type 1 commands produce no response object, so they also end with null.
            if (commandBase.getType() == 1) {
                CustomCommonParam param = (CustomCommonParam) ((CustomCmdBase) commandBase).getParam();
                param.getCustomOp();
            } else {
                // Every type other than 1 is cast to CustomCmdWithResponse, so a command of
                // another class with such a type would throw ClassCastException here.
                CustomCmdWithResponse cmdWithResponse = (CustomCmdWithResponse) commandBase;
                CustomCommonParam param = (CustomCommonParam) cmdWithResponse.getParam();
                int customOp = param.getCustomOp();
                // Only custom op 2 is decoded into a DevicePrivateDataResponse; any other op
                // returns null.
                if (customOp == 2) {
                    CommonResponse commonResponse = cmdWithResponse.getResponse();
                    return parseTargetInfo(commonResponse);
                }
            }
        }
        return null;
    }

    /**
     * Drops the first raw byte and walks the rest as tags of [length][type][value]. For example,
     * raw bytes x 03 02 00 F4 become 03 02 00 F4: length 3, type 2 and two value bytes 00 F4,
     * after which parseIndex advances by 4.
     */
    private static DevicePrivateDataResponse parseTargetInfo(CommonResponse response) {
        if (null != response) {
            byte[] data = response.getRawData();
            // More than two bytes are needed so that at least a length byte and a type byte remain
            // after the first byte is dropped.
            if (null != data && data.length > 2) {
                byte[] mRespData = new byte[data.length - 1];
                System.arraycopy(data, 1, mRespData, 0, mRespData.length);
                DevicePrivateDataResponse privateDataResponse = new DevicePrivateDataResponse();
                privateDataResponse.setRawData(mRespData);
                int parseIndex = 0, len; //tag 解析索引，总长度
                len = mRespData.length;
                while (true) {
                    if (parseIndex + 2 > len) break;
                    int tagLen = CHexConver.byteToInt(mRespData[parseIndex]);
                    if (tagLen <= 0) break;
                    int tagType = CHexConver.byteToInt(mRespData[parseIndex + 1]);
                    int tagValueLen = tagLen - 1;  //去除tag类型所占的长度
                    byte[] tagData = new byte[tagValueLen];
                    // A length of 1 gives an empty value and stops parsing, as does a tag that
                    // runs past the buffer; tags decoded before that point stay in the returned
                    // response.
                    if (tagData.length <= 0 || parseIndex + 2 + tagData.length > len) {
                        break;
                    }
                    System.arraycopy(mRespData, parseIndex + 2, tagData, 0, tagData.length);
                    parseIndex += 2 + tagData.length;
                    JL_Log.w(logTag, "-parseTargetInfo-  type : " + tagType + ",data :" + CHexConver.byte2HexStr(tagData, tagData.length));
                    switch (tagType) {
                        case 0:
                            if (tagData.length > 0) {
                                // A six-byte value is formatted as a binary address; any other
                                // length is read as text in the platform default charset.
                                if (tagData.length == 6) {
                                    privateDataResponse.setBreAddr(BluetoothUtil.hexDataCovetToAddress(tagData));
                                } else {
                                    privateDataResponse.setBreAddr(new String(tagData));
                                }
                            }
                            break;
                        case 1:
                            if (tagData.length > 0) {
                                if (tagData.length == 6) {
                                    privateDataResponse.setBleAddr(BluetoothUtil.hexDataCovetToAddress(tagData));
                                } else {
                                    privateDataResponse.setBleAddr(new String(tagData));
                                }
                            }
                            break;
                        case 2:
                            if (tagData.length == 2) {
                                privateDataResponse.setProtocolMtu(CHexConver.bytesToInt(tagData[0], tagData[1]));
                                // Besides filling the response, the MTU becomes the global maximum
                                // used by ParseHelper, so this parse changes later communication.
                                ParseHelper.setMaxCommunicationMtu(privateDataResponse.getProtocolMtu());
                            }
                            break;
                        case 3:
                            // Status values are stored only when exactly one byte long; other
                            // lengths are skipped without error.
                            if (tagData.length == 1) {
                                privateDataResponse.setBreStatus(CHexConver.byteToInt(tagData[0]));
                            }
                            break;
                        case 4:
                            if (tagData.length == 1) {
                                privateDataResponse.setPowerMode(CHexConver.byteToInt(tagData[0]));
                            }
                            break;
                        // Unknown tag types are skipped and parsing goes on with the next tag.
                        default:
                            break;
                    }
                }
                return privateDataResponse;
            }
        }
        return null;
    }

    /**
     * Walks advertising structures of [length][type][data] and returns the first manufacturer-data
     * message that passes the filter and pairing rules, or null if none does.
     */
    public static BleScanMessage isFilterBleDevice(BluetoothOption option, byte[] scanRecord) {
        if (null == option || null == scanRecord || scanRecord.length <= 0) return null;
        int totalLen = scanRecord.length, index = 0;
        while (true) {
            if (index + 2 > totalLen) break;
            int advLen = CHexConver.byteToInt(scanRecord[index]);
            // A length of 0 or 1 carries no data. A length of 31 or more cannot fit in a 31-byte
            // legacy advertising payload together with its length byte. Either case ends the scan.
            if (advLen <= 1 || advLen >= 0x1F) {//剔除干扰包
                break;
            }
            int adv_type = CHexConver.byteToInt(scanRecord[index + 1]);
            if (adv_type == 0xFF) {       //advDataType = 255 厂家自定义数据
                // A structure takes 1 + advLen bytes from index, so it must end within the record.
                if (index + 1 + advLen > totalLen) {
                    JL_Log.e(logTag, "-isFilterBleDevice- totalLen is error.");
                    break;
                }
                int specialLen = advLen - 1;
                byte[] specialData = new byte[specialLen];
                System.arraycopy(scanRecord, index + 2, specialData, 0, specialData.length);
                // The first two manufacturer bytes are the vendor id, passed to bytesToInt second
                // byte first; the remaining bytes form the message.
                if (specialData.length > 2) {
                    byte[] temp = new byte[2];
                    System.arraycopy(specialData, 0, temp, 0, temp.length);
                    int vid = CHexConver.bytesToInt(temp[1], temp[0]);
                    int messageLen = specialLen - temp.length;
                    if (messageLen > 0) {
                        if (1 + 2 + messageLen > advLen) {
                            JL_Log.e(logTag, "-isFilterBleDevice- messageLen is over limit.");
                            break;
                        }
                        byte[] messageData = new byte[messageLen];
                        System.arraycopy(specialData, 2, messageData, 0, messageData.length);
                        BleScanMessage message = parseBleScanMsg(messageData);
                        if (null != message) {
                            message.setVid(vid);
                            String flagContent = message.getFlagContent();
                            if (!TextUtils.isEmpty(flagContent) && flagContent.contains(option.getScanFilterData())) {
                                byte[] data1 = message.getPhoneVirtualAddress();
                                byte[] data2 = DeviceAddrManager.getInstance().getCachePhoneVirtualAddress();
                                // A paired flag of 0 is accepted at once. A flag of 1 is accepted
                                // only when the advertised phone virtual address equals the cached
                                // one. Any other value falls through to the next structure.
                                if (message.getPairedFlag() == 0) {
                                    return message;
                                } else if (message.getPairedFlag() == 1 &&
                                        (null != data1 && null != data2 && Arrays.equals(data1, data2))) {
                                    return message;
                                }
                            }
                        }
                    }
                }
            }
            // Skips the length byte plus advLen bytes; advLen 3 at index 0 moves index to 4.
            index += 1 + advLen;
        }
        return null;
    }

    /**
     * Decodes manufacturer message tags into a BleScanMessage, returning null for empty input or
     * for any malformed tag.
     */
    private static BleScanMessage parseBleScanMsg(byte[] data) {
        if (null == data || data.length <= 0) return null;
        // length,类型,值
        int index = 0, len;
        BleScanMessage message = null;
        byte[] tagData;
        len = data.length;
        while (true) {
            if (index + 2 > len) break;
            int tagLen = CHexConver.byteToInt(data[index]);
            if (tagLen <= 0) break;
            int tagType = CHexConver.byteToInt(data[index + 1]);
            tagData = new byte[tagLen - 1];  //去除类型字节所占的字节长度
            // Unlike parseTargetInfo, a zero-length or overrunning tag discards everything decoded
            // so far and returns null.
            if (tagData.length <= 0 || index + 2 + tagData.length > len) return null;
            System.arraycopy(data, index + 2, tagData, 0, tagData.length);
            index += 2 + tagData.length;

            Log.w(logTag, "-parseBleScanMsg- type \uff1a" + tagType + " ,data : " + CHexConver.byte2HexStr(tagData, tagData.length));
            // The message is created on the first well-formed tag, so input holding only unknown
            // tag types still yields an empty, non-null message.
            if (null == message)
                message = new BleScanMessage();
            switch (tagType) {
                case 0:
                    if (tagData.length > 0) {
                        String str = new String(tagData);
                        message.setFlagContent(str);
                    }
                    break;
                case 1:
                    if (tagData.length == 1) {
                        int pairedFlag = CHexConver.byteToInt(tagData[0]);
                        message.setPairedFlag(pairedFlag);
                    }
                    break;
                case 2:
                    if (tagData.length > 0) {
                        message.setPhoneVirtualAddress(tagData);
                    }
                    break;
                case 3:
                    if (tagData.length >= 3) {
                        // Bytes 0 and 1 give the pid, passed to bytesToInt second byte first; byte
                        // 2 set to 1 asks for the dialog to be shown.
                        int pid = CHexConver.bytesToInt(tagData[1], tagData[0]);
                        message.setPid(pid);
                        int showState = CHexConver.byteToInt(tagData[2]);
                        //  showState：1 表示显示弹窗
                        message.setShowDialog(showState == 1);
                    }
                    break;
                case 4:
                    // The value holds a 6-byte EDR address, then an optional status byte and an
                    // optional charge and battery byte; extra bytes beyond 8 are ignored.
                    if (tagData.length >= 6) {
                        byte[] edrData = new byte[6];
                        System.arraycopy(tagData, 0, edrData, 0, edrData.length);
                        String edrAddr = ParseHelper.hexDataCovetToAddress(edrData);
                        message.setEdrAddr(edrAddr);
                        if (tagData.length >= 7) {
                            int edrFlag = CHexConver.byteToInt(tagData[6]);
                            message.setEdrStatus(edrFlag);
                            if (tagData.length >= 8) {//充电标记和电量
                                // The byte is sign-extended to int, but the shift-and-mask still
                                // isolates bit 7. For 0xD5, temp is -43, so isCharging is 1 and
                                // quantity is 0x55, which is 85.
                                int temp = tagData[7];
                                int isCharging = (temp >> 7) & 0x01; //高位是1表示充电中
                                int quantity = temp & 0x7F;
                                JL_Log.i(logTag, "parseBleScanMsg::SCAN_TYPE_FLAG_EDR_MESSAGE >> value : "
                                        + CHexConver.byte2HexStr(new byte[]{(byte) temp}, 1)
                                        + ",isCharge : " + isCharging + ",quantity : " + quantity);
                                message.setCharging(isCharging == 1);
                                message.setQuantity(quantity);
                            }
                        }
                    }
                    // Tag types other than 0 to 4 are ignored.
                    break;
            }
        }
        return message;
    }

    /**
     * 设备回复的数据转换为一串AttrBean
     *
     * @param data 设备返回的数据
     * @return 转换
     * <p>
     * byte[0]~byte[len] 格式为 数据包长度(包含type)、TYPE、data
     */
    public static List<AttrBean> coverParamDataToAttrBeans(byte[] data) {
        // Null or empty input returns null, not an empty list.
        if (null == data || data.length == 0)
            return null;
        JL_Log.d("sen", "coverParamDataToAttrBeans:" + CHexConver.byte2HexStr(data, data.length) + "\t len=" + data.length);
        List<AttrBean> attrBeans = new ArrayList<>();
        int index = 0;
        while (true) {
            if (index >= data.length) break;
            // Each attribute is [length][type][data], with length counting the type byte. A length
            // of 1 yields an attribute with empty data. A length of 0, or a last length byte with
            // no type after it, ends parsing.
            int len = CHexConver.byteToInt(data[index++]);
            if (len < 1 || index >= data.length) break;
            AttrBean attrBean = new AttrBean();
            // The type is kept as the raw signed byte.
            attrBean.setType(data[index++]);
            len -= 1;
            byte[] attrData = new byte[len];
            // A truncated final attribute is dropped and parsing ends; earlier attributes are
            // still returned. For example, 03 01 AA BB 01 05 yields type 1 with data AA BB, then
            // type 5 with empty data.
            if ((data.length - index) < attrData.length) {
                break;
            }
            System.arraycopy(data, index, attrData, 0, attrData.length);
            attrBean.setAttrData(attrData);
            index += attrData.length;
            attrBeans.add(attrBean);
        }
        return attrBeans;
    }

    /**
     * SD卡属性数据转换
     *
     * @param cardData 参数
     * @return 转换
     */
    public static List<SDCardBean> coverAttrBeanDataToSdCardBean(byte[] cardData) {
        // Input that is null or shorter than 15 bytes yields an empty list rather than null.
        List<SDCardBean> cards = new ArrayList<>();
        if (null != cardData && cardData.length >= 15) {
            JL_Log.e("sen", "coverAttrBeanDataToSdCardBean:" + CHexConver.byte2HexStr(cardData, cardData.length));
            // Always builds five fixed device slots, indexes 0 to 4, whether or not each slot is
            // online.
            for (int i = 0; i < 5; i++) {
                SDCardBean sdCardBean = new SDCardBean();
                sdCardBean.setIndex(i);
                sdCardBean.setName(FileBrowseUtil.getDevName(i));  //获取卡的名称
                int cardType;
                // Slot 0 maps to type 1, slot 3 to type 2 and slot 4 to type 3; slots 1 and 2 map
                // to type 0.
                if (i == 0) {
                    cardType = 1;
                } else if (i == 3) {
                    cardType = 2;
                } else if (i == 4) {
                    cardType = 3;
                } else {
                    cardType = 0;
                }
                sdCardBean.setType(cardType);
                // Bit i of byte 0 marks slot i online; 0x09 marks slots 0 and 3.
                boolean isOnline = ((cardData[0] >> i) & 0x01) == 0x01;
                sdCardBean.setOnline(isOnline);
                // Slots 0 to 3 read 4-byte handles at offsets 1, 5, 9 and 13, and slot 4 has none.
                // Slot 3's handle needs 17 bytes, so input of 15 or 16 bytes fills handles only
                // for slots 0 to 2.
                if (i < 4 && 1 + i * 4 + 4 <= cardData.length) {  //前4个设备各带4字节句柄
                    byte[] devData = new byte[4];
                    System.arraycopy(cardData, 1 + i * 4, devData, 0, devData.length);
                    sdCardBean.setDevHandler(CHexConver.bytesToInt(devData));
                }
                cards.add(sdCardBean);
            }
        }
        return cards;
    }
}
