/*
 * Drains an input stream in 8 KB chunks into memory and decodes the collected bytes as UTF-8,
 * closing the stream whether reading succeeds or throws.
 */
package com.belnovel.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * StreamUtils
 */
public class StreamUtils
{
    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readToString(InputStream inputStream) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = inputStream.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps a multi-byte character that was split across two
            // chunks intact.
            return out.toString("UTF-8");
        }
        finally
        {
            inputStream.close();
        }
    }
}
