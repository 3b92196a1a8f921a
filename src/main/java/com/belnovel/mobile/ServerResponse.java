package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.record.Record;

/**
 * ServerResponse
 * Response from the records server for one record: the id it gave the record, or why it refused it.
 */
public class ServerResponse
{
    @SerializedName("RecordID")
    @Expose
    public String recordID;
    @SerializedName("ActivityID")
    @Expose
    public String activityID;
    @SerializedName("ErrorMessage")
    @Expose
    public String errorMessage;
    /** the record this answers */
    public Record record;

    public boolean isSuccessful()
    {
        return errorMessage == null && recordID != null && !recordID.isEmpty();
    }
}
