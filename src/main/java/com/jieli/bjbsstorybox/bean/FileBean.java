/*
 * Converts device file entries (FileStruct) into records that LitePal can store, since the class
 * extends LitePalSupport. Each record keeps the entry's name, cluster, device index and file
 * number, plus a parent value the caller supplies and a numeric type. build copies one entry.
 * toFileBean runs build over a list and skips directories.
 */
package com.jieli.bjbsstorybox.bean;

import com.jieli.filebrowse.bean.FileStruct;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.LitePalSupport;

public class FileBean extends LitePalSupport {
    private int devIndex;
    private String name;
    private int cluster;
    private int fileNum;
    private String parent;
    private int type;

    public int getDevIndex() {
        return devIndex;
    }

    public void setDevIndex(int devIndex) {
        this.devIndex = devIndex;
    }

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

    public int getFileNum() {
        return fileNum;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FileBean{" +
                "devIndex=" + devIndex +
                ", name='" + name + '\'' +
                ", cluster=" + cluster +
                ", fileNum=" + fileNum +
                ", parent=" + parent +
                ", type=" + type +
                '}';
    }

    /**
     * The parent is not taken from the struct; the caller passes it in, so every bean from one
     * call shares the same parent value.
     */
    public static FileBean build(FileStruct struct, String parent) {
        FileBean bean = new FileBean();
        bean.setName(struct.getName());
        bean.setCluster(struct.getCluster());
        bean.setDevIndex(struct.getDevIndex());
        bean.setFileNum(struct.getFileNum());
        bean.setParent(parent);
        bean.setType(struct.isFile() ? 1 : 0);//0：目录， 1：文件
        return bean;
    }

    /**
     * 转为bean，只保留文件
     *
     * @param fileStructs fileStructs
     * @param parent      parent
     * @return FileBean list
     */
    public static List<FileBean> toFileBean(List<FileStruct> fileStructs, String parent) {
        // A new list is always returned, and an empty input gives an empty list. Because
        // directories are filtered out, every bean returned has type 1; for example, two files and
        // one folder give two beans.
        List<FileBean> fileBeans = new ArrayList<>();
        for (FileStruct fileStruct : fileStructs) {
            if (fileStruct.isFile()) {
                fileBeans.add(build(fileStruct, parent));
            }
        }
        return fileBeans;
    }
}
