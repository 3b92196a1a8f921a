/*
 * Buckets Records into per-day groups for display. Each record's timestamp is formatted as "MMMM
 * d, yyyy" in the default locale, and that text is the key of a TreeMap. The map orders keys by
 * parsing them back into dates, latest day first. Each key holds a SortedList with the newest
 * record first.
 */
package com.ixtatix.instantphr.iphr.vitals;

import android.support.v7.util.SortedList;

import com.belnovel.mobile.record.Record;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class RecordGrouper {
    /**
     * Shared by every group list; the insert, remove, move and change notifications do nothing, so
     * the lists only keep order.
     */
    private final static SortedList.Callback<Record> recordCallback = new SortedList.Callback<Record>() {
        @Override
        public int compare(Record lhs, Record rhs) {
            return compareTimestamps(lhs, rhs);
        }

        // Newest record first
        public int compareTimestamps(Record lhs, Record rhs) {
            return rhs.getTimestamp().compareTo(lhs.getTimestamp());
        }

        @Override
        public void onInserted(int position, int count) {

        }

        @Override
        public void onRemoved(int position, int count) {

        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {

        }

        @Override
        public void onChanged(int position, int count) {

        }

        @Override
        public boolean areContentsTheSame(Record oldItem, Record newItem) {
            return contentsMatch(oldItem, newItem);
        }

        public boolean contentsMatch(Record oldItem, Record newItem) {
            // Contents count as the same whenever the hash codes match, so any two records with
            // equal hashCode are treated as unchanged.
            return oldItem.hashCode() == newItem.hashCode();
        }

        @Override
        public boolean areItemsTheSame(Record item1, Record item2) {
            return itemsMatch(item1, item2);
        }

        public boolean itemsMatch(Record item1, Record item2) {
            // When a record is added whose timestamp matches a stored one and equals() it,
            // SortedList replaces the stored one instead of adding a duplicate.
            return item1.equals(item2);
        }
    };
    private final static Comparator<String> dateComparator = new Comparator<String>() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());

        @Override
        public int compare(String lhs, String rhs) {
            return compareDates(lhs, rhs);
        }

        // Latest date first; unparsable dates compare as equal
        public int compareDates(String lhs, String rhs) {
            try {
                return dateFormat.parse(rhs).compareTo(dateFormat.parse(lhs));
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    };
    /**
     * Builds a fresh map, so calling it twice on the same records gives two independent groupings.
     */
    public static Map<String, SortedList<Record>> groupByDate(Collection<Record> records) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
        Map<String, SortedList<Record>> groups = new TreeMap<>(dateComparator);
        for (Record record : records) {
            // Records from the same calendar day give the same text, for example the day formats
            // without a leading zero, so they land in one list.
            String date = dateFormat.format(record.getTimestamp());
            SortedList<Record> group = groups.get(date);
            if (group == null) {
                group = new SortedList<>(Record.class, recordCallback);
                groups.put(date, group);
            }
            group.add(record);
        }
        return groups;
    }

    /**
     * Performs the same keying as groupByDate for a single record. The map's own comparator
     * decides where a new day goes, so pass a map built by groupByDate to keep latest-first order.
     */
    public static void addToGroup(Map<String, SortedList<Record>> groups, Record record) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
        String date = dateFormat.format(record.getTimestamp());
        SortedList<Record> group = groups.get(date);
        if (group == null) {
            group = new SortedList<>(Record.class, recordCallback);
            groups.put(date, group);
        }
        group.add(record);
    }
}
