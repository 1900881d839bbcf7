/*
 * Holds one call record in plain fields that a reader fills through setters. The values are read
 * back only through toString, which lists all six fields for logging.
 */
package com.jieli.component.phone;

/**
 * One call-log record: type (CallLog.Calls.TYPE), cached name, number, date (ms), duration (s) and
 * the new flag.
 */
public class CallHistory {
    private int type;
    private String name;
    private String number;
    private long date;
    private int duration;
    /**
     * Kept as an int flag, as set by the caller.
     */
    private int news;

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setNews(int news) {
        this.news = news;
    }

    @Override
    public String toString() {
        // Name and number are printed in quotes, and a null string prints as null.
        return "CallHistory{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", date=" + date +
                ", duration=" + duration +
                ", news=" + news +
                '}';
    }
}
