/*
 * Reuses UpdateSysInfoParam's parser, since this reply has the same layout as a pushed change; the
 * function and attribute list are read through it, so an empty reply gives function 0 and an empty
 * list.
 */
package com.jieli.bluetooth.bean.response;

import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;

import java.util.List;

/**
 * The attributes of one function (reply to GetSysInfoCmd): [function][len, type, value]...
 */
public class SysInfoResponse extends CommonResponse {
    private final UpdateSysInfoParam attrs;

    public SysInfoResponse(byte[] data) {
        setRawData(data);
        attrs = new UpdateSysInfoParam(data);
    }

    public byte getFunction() {
        return attrs.getFunction();
    }

    public List<AttrBean> getAttrs() {
        return attrs.getAttrBeanList();
    }
}
