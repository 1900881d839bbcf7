/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder being browsed: its entry, its parent folder (null for the storage's root), and how many
 * of its entries have been read.
 */
public class Folder {
    private final FileStruct fileStruct;
    private final Folder parent;
    private int readCount;

    public Folder(FileStruct fileStruct, Folder parent) {
        this.fileStruct = fileStruct;
        this.parent = parent;
    }

    public FileStruct getFileStruct() {
        return fileStruct;
    }

    public Folder getParent() {
        return parent;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    /**
     * The clusters from the storage's root down to this folder (the root itself is left out).
     */
    public List<Integer> getPath() {
        List<Integer> path = parent == null ? new ArrayList<>() : parent.getPath();
        if (parent != null) path.add(fileStruct.getCluster());
        return path;
    }
}
