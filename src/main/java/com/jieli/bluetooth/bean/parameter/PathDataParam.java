package com.jieli.bluetooth.bean.parameter;

import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.filebrowse.bean.PathData;

import java.io.ByteArrayOutputStream;

/**
 * A browse or play request: [type][readNum][startIndex, 2][devHandler, 4][folder clusters, 4 each]...
 * type 0 lists readNum entries of the folder from startIndex (1-based), type 1 plays the entry
 * there. The clusters are the path from the card's root down to the folder.
 */
public class PathDataParam extends BaseParameter {

    public PathDataParam(PathData pathData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // type and readNum take one byte each. write keeps only the low 8 bits, so values above
        // 255 wrap.
        out.write(pathData.getType());
        out.write(pathData.getReadNum());
        // startIndex is 1-based and sent as two bytes, high byte first. Example: 300 goes out as
        // 01 2C. Bits above 16 are dropped.
        out.write(pathData.getStartIndex() >> 8);
        out.write(pathData.getStartIndex());
        out.write(CHexConver.intToBigBytes(pathData.getDevHandler()), 0, 4);
        // Clusters go root first, 4 bytes per level. Example: a two-folder path gives 8 + 8 = 16
        // bytes.
        for (int cluster : pathData.getPath()) {
            out.write(CHexConver.intToBigBytes(cluster), 0, 4);
        }
        setParamData(out.toByteArray());
    }
}
