package com.jieli.bjbsstorybox.bean;

/**
 * One item of the home grids and the keypad: id, title, a primary and a secondary drawable and an
 * extra drawable (the item background).
 */
public class AdapterBean<T> {
    private final int id;
    private final String title;
    private final int res1;
    private final int res2;
    private final int extrea;

    /**
     * All fields are fixed at construction; res1, res2 and extrea are drawable ids.
     */
    public AdapterBean(int id, String title, int res1, int res2, int extrea) {
        this.id = id;
        this.title = title;
        this.res1 = res1;
        this.res2 = res2;
        this.extrea = extrea;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getRes1() {
        return res1;
    }

    public int getRes2() {
        return res2;
    }

    public int getExtrea() {
        return extrea;
    }
}
