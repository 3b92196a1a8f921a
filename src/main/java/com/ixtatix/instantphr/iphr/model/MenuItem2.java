/*
 * Mutable holder for a menu entry's title and subtitle plus an index. The index can be set but has
 * no getter, so nothing here reads it back.
 */
package com.ixtatix.instantphr.iphr.model;

public class MenuItem2 {
    private int index;
    private String title;
    private String subtitle;

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
