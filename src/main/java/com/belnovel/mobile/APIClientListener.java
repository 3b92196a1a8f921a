package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * APIClientListener
 * <p/>
 * Defines required methods for receiving response objects from various types of server calls
 */
public interface APIClientListener
{
    void multiRecordResponse(List<Record> successfulRecords, List<ServerResponse> unsuccessfulRecords);

    void recordResponse(Record record, ServerResponse serverResponse);

    void deleteRecordResponse(ServerResponse serverResponse);
}
