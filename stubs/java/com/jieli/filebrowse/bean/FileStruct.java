/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse.bean;

/**
 * One entry of a speaker folder: a file or a folder, found by its cluster on the storage with
 * index devIndex.
 */
public class FileStruct {
    private String name;
    private int cluster;
    private int devIndex;
    private int fileNum;
    private boolean file;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCluster() {
        return cluster;
    }

    public void setCluster(int cluster) {
        this.cluster = cluster;
    }

    public int getDevIndex() {
        return devIndex;
    }

    public void setDevIndex(int devIndex) {
        this.devIndex = devIndex;
    }

    public int getFileNum() {
        return fileNum;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }
}
