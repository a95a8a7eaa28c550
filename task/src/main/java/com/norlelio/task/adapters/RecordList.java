package com.norlelio.task.adapters;

import java.util.ArrayList;

/**
 * RecordList is a page of records retrieved by a TaskAdapter, along with the number of records
 * matching the query regardless of the limit and offset (count), or, for a fuzzy count, whether
 * more records follow this page (more).
 */
public class RecordList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Null when no count was made, as with a fuzzy count.
     */
    private Integer count;
    /**
     * True only when a fuzzy count fetched a row beyond the limit.
     */
    private boolean more;

    public Integer count() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public boolean more() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }
}
