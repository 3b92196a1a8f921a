/*
 * Holds one page of navigation history: its URL, the tree items shown there, an int position and a
 * few flags. It is serializable so it can be saved inside a BackStack.
 */
package com.ixtatix.instantphr.iphr.navigation;

import com.ixtatix.instantphr.iphr.model.TreeNode;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Simple class to hold a history entry.
 */
public class HistoryEntry implements Serializable {

    private String url;
    private int position;
    private boolean visible;
    private boolean selected;
    private boolean dirty;
    private ArrayList<TreeNode> items;

    public HistoryEntry(){}

    /**
     * Leaves selected and dirty false; no setter for selected appears here, so isSelected reports
     * false for entries built this way.
     */
    public HistoryEntry(String url, ArrayList<TreeNode> items, int position, boolean isVisible){
        this.url=url;
        this.position=position;
        this.items=items;
        this.visible=isVisible;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ArrayList<TreeNode> getItems() {
        return items;
    }

    public void setItems(ArrayList<TreeNode> items) {
        this.items = items;
    }



    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setDirty(boolean isDirty) {
        dirty=isDirty;
    }
}
