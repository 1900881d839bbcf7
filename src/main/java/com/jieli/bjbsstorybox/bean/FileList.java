/*
 * Holds a list of FileListItem entries under the field root, with accessors and a toString.
 */
package com.jieli.bjbsstorybox.bean;

import java.util.List;

public class FileList {
    /**
     * This is null until setRoot is called, and toString then prints root=null.
     */
    private List<FileListItem> root;

    public List<FileListItem> getRoot() {
        return root;
    }

    public void setRoot(List<FileListItem> root) {
        this.root = root;
    }

    @Override
    public String toString() {
        return "FileList{" +
                "root=" + root +
                '}';
    }

}
