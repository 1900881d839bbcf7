/*
 * Parameter that sends the firmware update content size as the bytes returned by
 * CHexConver.intToBigBytes, with no op code prefix. Because getParamData converts the current
 * value on each call, a size changed through setContentSize is used the next time the payload is
 * built.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.utils.CHexConver;

/**
 * 通知固件升级内容大小命令参数
 *
 */
public class NotifyUpdateContentSizeParam extends BaseParameter {

    /**
     * 固件升级内容大小
     */
    private int contentSize;

    public NotifyUpdateContentSizeParam(int contentSize) {
        this.contentSize = contentSize;
    }

    public int getContentSize() {
        return contentSize;
    }

    public void setContentSize(int contentSize) {
        this.contentSize = contentSize;
    }

    @Override
    public byte[] getParamData() {
        return CHexConver.intToBigBytes(this.contentSize);
    }

    @Override
    public String toString() {
        return "NotifyUpdateContentSizeParam{" +
                "contentSize=" + contentSize +
                '}';
    }
}
