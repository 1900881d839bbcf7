package com.jieli.bjbsstorybox.bean;

/**
 * One entry of the device's content index (its JSON keys are the field names): name, cluster, the
 * name of the folder that holds it, and type (0 folder, 1 file).
 */
public class FileListItem {
    /**
     * Filled from JSON by field name, so renaming a field stops it from being read.
     */
    private String name;
    private int cluster;
    /**
     * The parent folder's name, not its cluster.
     */
    private String parent;
    private int type;

    public String getName() {
        return name;
    }

    public int getCluster() {
        return cluster;
    }

    public String getParent() {
        return parent;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FileListItem{name='" + name + "', cluster=" + cluster + ", parent='" + parent + "', type=" + type + '}';
    }
}
