package com.belnovel.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * GsonProvider
 * <p/>
 * The one Gson the library reads its catalogues and talks to the records server with: only exposed fields.
 */
public class GsonProvider
{
    private static Gson gson;

    public static synchronized Gson getGson()
    {
        if (gson == null)
        {
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                                    .create();
        }
        return gson;
    }
}
