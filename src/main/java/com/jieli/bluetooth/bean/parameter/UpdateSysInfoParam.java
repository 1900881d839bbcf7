/*
 * Parses a function's attribute payload: the first byte is the function, the rest is split into
 * attribute entries by ParseDataUtil, and the whole input is kept as the parameter data.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.utils.ParseDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A pushed attribute change: [function][len, type, value]...
 */
public class UpdateSysInfoParam extends BaseParameter {
    private final byte function;
    private final List<AttrBean> attrBeanList;

    public UpdateSysInfoParam(byte[] data) {
        // An empty payload gives function 0 rather than failing.
        function = data.length > 0 ? data[0] : 0;
        List<AttrBean> attrs = data.length > 1 ? ParseDataUtil.coverParamDataToAttrBeans(Arrays.copyOfRange(data, 1, data.length)) : null;
        // A null parse result, or a payload holding only the function byte, leaves an empty list,
        // so getAttrBeanList never returns null.
        attrBeanList = attrs == null ? new ArrayList<>() : attrs;
        setParamData(data);
    }

    public byte getFunction() {
        return function;
    }

    public List<AttrBean> getAttrBeanList() {
        return attrBeanList;
    }
}
