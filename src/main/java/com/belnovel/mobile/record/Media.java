package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Media
 * <p/>
 * An image the records server holds for a record.
 */
public class Media implements Serializable
{
    @SerializedName("MediaID")
    @Expose
    public String mediaID;
    @SerializedName("RecordID")
    @Expose
    public String recordID;
    @SerializedName("ContentType")
    @Expose
    public String contentType;
}
