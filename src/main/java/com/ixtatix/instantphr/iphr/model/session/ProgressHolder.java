/*
 * Mutable wrapper around one ProgressState; the no-argument constructor leaves it null.
 */
package com.ixtatix.instantphr.iphr.model.session;

public class ProgressHolder {
    public ProgressState state;

    public ProgressHolder() {
    }

    public ProgressHolder(ProgressState state) {
        this.state = state;
    }
}
