/*
 * Mutable list row that holds a position, an account id, a name and a subtitle.
 */
package com.ixtatix.instantphr.iphr.model;

public class ListItem {
    private int index;
    private int accountId;
    private String name;
    private String subtitle;

    public int getIndex() {
        return index;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * An index of -1 marks the item as unset. The field defaults to 0, so a new item counts as set
     * until setIndex(-1) is called.
     */
    public boolean isUnset(){
        return this.index == -1;
    }

}
