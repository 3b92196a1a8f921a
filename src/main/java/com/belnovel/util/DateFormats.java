package com.belnovel.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * DateFormats
 * <p/>
 * Date formats shared by the library.
 */
public class DateFormats
{
    /**
     * @return a new format for the timestamps that make up activity ids (a SimpleDateFormat is not thread safe)
     */
    public static SimpleDateFormat timestampFormat()
    {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }
}
