/*
 * Orders ReadingType values by their natural compareTo order, with compare delegating to the
 * public compareRecords.
 */
package com.ixtatix.instantphr.iphr.vitals;

import com.ixtatix.instantphr.iphr.model.session.ReadingType;

import java.util.Comparator;

public class RecordComparator implements Comparator<ReadingType> {
    @Override
    public int compare(ReadingType lhs, ReadingType rhs) {
        return compareRecords(lhs, rhs);
    }

    public int compareRecords(ReadingType lhs, ReadingType rhs) {
        return lhs.compareTo(rhs);
    }
}
