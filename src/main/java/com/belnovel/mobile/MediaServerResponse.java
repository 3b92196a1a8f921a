package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.record.Media;

import java.io.Serializable;

/**
 * MediaServerResponse
 * Response from the server when querying for media data.
 */
public class MediaServerResponse extends ServerResponse implements Serializable
{
    @SerializedName("media")
    @Expose
    public Media media;
}
