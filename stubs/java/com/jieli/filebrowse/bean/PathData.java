/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A browse or play request: type 0 lists readNum entries of the folder at path from startIndex
 * (1-based), type 1 plays the file whose cluster ends path; on the storage with devHandler.
 */
public class PathData {
    public static final int TYPE_BROWSE = 0, TYPE_PLAY = 1;
    private int type = TYPE_BROWSE;
    private byte readNum;
    private short startIndex;
    private int devHandler;
    private List<Integer> path = new ArrayList<>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte getReadNum() {
        return readNum;
    }

    public void setReadNum(byte readNum) {
        this.readNum = readNum;
    }

    public short getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(short startIndex) {
        this.startIndex = startIndex;
    }

    public int getDevHandler() {
        return devHandler;
    }

    public void setDevHandler(int devHandler) {
        this.devHandler = devHandler;
    }

    public List<Integer> getPath() {
        return path;
    }

    public void setPath(List<Integer> path) {
        this.path = path;
    }
}
