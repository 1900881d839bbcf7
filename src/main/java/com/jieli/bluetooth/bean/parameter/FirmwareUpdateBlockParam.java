package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;

/**
 * 固件升级数据块参数
 */
public class FirmwareUpdateBlockParam extends BaseParameter {
}
