package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

/**
 * SessionListener
 * <p/>
 * Told how each record submitted through the session ended.
 */
public interface SessionListener
{
    /**
     * @param record the record, holding the id the records server gave it
     */
    void didSubmitRecord(Record record);

    void didFailToSubmitRecord(Record record, Error error);
}
