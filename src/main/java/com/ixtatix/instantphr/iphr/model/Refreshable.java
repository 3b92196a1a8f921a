/*
 * Single-method contract for objects that reload their own state on request.
 */
package com.ixtatix.instantphr.iphr.model;

public interface Refreshable {
    void refresh();
}
