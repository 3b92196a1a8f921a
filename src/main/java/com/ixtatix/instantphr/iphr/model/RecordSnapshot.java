/*
 * Light copy of a Record's identifying fields, or a keyed placeholder built from a string alone.
 * The Record constructor copies the id, type name, source name, UTC offset and timestamp, and
 * leaves active false and key null. The String constructor sets only the key and active true, and
 * leaves every record field null.
 */
package com.ixtatix.instantphr.iphr.model;

import com.belnovel.mobile.record.Record;

import java.util.Date;

public class RecordSnapshot {

    private String recordId;
    private String recordType;
    private String sourceName;
    private String utcOffset;
    private Date timestamp;
    private String key;
    private boolean active = false;

    public RecordSnapshot(Record record) {
        setRecordId(record.getRecordID());
        // The type name is read straight off getRecordType(), so a record with a null type throws
        // NullPointerException here.
        setRecordType(record.getRecordType().getTypeName());
        setSourceName(record.getSourceName());
        setUtcOffset(record.getUtcOffset());
        setTimestamp(record.getTimestamp());
    }

    public RecordSnapshot(String key) {
        setActive(true);
        setKey(key);
    }

    /**
     * isEnabled is another name for isActive and reads the same flag.
     */
    public boolean isEnabled() {
        return isActive();
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setUtcOffset(String utcOffset) {
        this.utcOffset = utcOffset;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    /**
     * Private, so the key can only be set through the String constructor and never changes
     * afterwards.
     */
    private void setKey(String key) {
        this.key = key;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active){
        this.active = active;
    }

}
