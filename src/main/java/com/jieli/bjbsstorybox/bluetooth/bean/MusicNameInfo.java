package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * Name of the track the device plays, with its file number, which is the cluster the content
 * index stores for that file.
 */
public class MusicNameInfo {
    /**
     * Equals FileListItem.getCluster of the file playing, which links this name to the content
     * index.
     */
    private final int cluster;
    private final String name;

    public MusicNameInfo(int cluster, String name) {
        this.cluster = cluster;
        this.name = name;
    }

    public int getCluster() {
        return cluster;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MusicNameInfo{cluster=" + cluster + ", name='" + name + "'}";
    }
}
