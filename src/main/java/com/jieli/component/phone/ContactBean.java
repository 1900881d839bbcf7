/*
 * Holds one contact for display and search. Name, number and the pinyin forms have getters. The
 * photo uri, sort key and call list can only be set, and they are read back only through toString.
 */
package com.jieli.component.phone;

import java.util.List;

/**
 * One phone contact: name, number, photo uri, sort key, pinyin forms of the name and its latest
 * calls.
 */
public class ContactBean {
    private String name;
    private String number;
    private String phoneUrl;
    private String keySort;
    /**
     * Null until setPinyinBean is called.
     */
    private PinyinBean pinyinBean;
    private List<CallHistory> histories;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPhoneUrl(String phoneUrl) {
        this.phoneUrl = phoneUrl;
    }

    public void setKeySort(String keySort) {
        this.keySort = keySort;
    }

    public PinyinBean getPinyinBean() {
        return pinyinBean;
    }

    public void setPinyinBean(PinyinBean pinyinBean) {
        this.pinyinBean = pinyinBean;
    }

    public void setHistories(List<CallHistory> histories) {
        // Stores the caller's list reference as it is, so later changes to that list show up here.
        this.histories = histories;
    }

    @Override
    public String toString() {
        // The nested pinyin and history values print through their own toString, and null fields
        // print as null.
        return "ContactBean{" +
                "name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", phoneUrl='" + phoneUrl + '\'' +
                ", keySort='" + keySort + '\'' +
                ", pinyinBean=" + pinyinBean +
                ", histories=" + histories +
                '}';
    }
}
