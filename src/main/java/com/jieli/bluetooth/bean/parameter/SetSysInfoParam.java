/*
 * Packs a function byte and any number of attribute entries into one payload, copying each
 * attribute's encoded bytes in the order given.
 */
package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseParameter;

import java.io.ByteArrayOutputStream;

/**
 * [function][len, type, value]...: the attributes to set.
 */
public class SetSysInfoParam extends BaseParameter {

    public SetSysInfoParam(byte function, AttrBean... attrs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(function);
        // With no attributes passed, the payload is the single function byte.
        for (AttrBean attr : attrs) {
            byte[] data = attr.getData();
            out.write(data, 0, data.length);
        }
        setParamData(out.toByteArray());
    }
}
