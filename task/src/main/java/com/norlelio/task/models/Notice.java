package com.norlelio.task.models;

import java.util.Comparator;
import java.util.Map;

/**
 * Notice is a message about the state of the application shown to
 * administrators (for example a missing handler or a stopped engine). Notices
 * are computed on demand and are not persisted. They sort by key.
 */
public class Notice implements Comparable<Notice> {

    /**
     * Sorts by key, then message, with nulls after all other values. Data is ignored, so notices
     * equal in key and message compare as 0 and a sorted set keeps only one of them.
     */
    private static final Comparator<Notice> ORDER = Comparator
        .comparing(Notice::getKey, Comparator.nullsLast(Comparator.<String>naturalOrder()))
        .thenComparing(Notice::getMessage, Comparator.nullsLast(Comparator.<String>naturalOrder()));

    private String key;
    private String message;
    private Map<String,Object> data;

    public Notice() {}

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String,Object> getData() {
        return this.data;
    }

    public void setData(Map<String,Object> data) {
        this.data = data;
    }

    @Override
    public int compareTo(Notice other) {
        return ORDER.compare(this, other);
    }

}
