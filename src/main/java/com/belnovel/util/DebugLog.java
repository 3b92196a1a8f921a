/*
 * Wraps android.util.Log at verbose, debug, info, warn and error levels for strings, throwables
 * and byte arrays. Both settings are fixed when the log is made: the enabled flag that each method
 * checks before writing, and the tag read from the caller's stack frame.
 */
package com.belnovel.util;

import android.util.Log;

/**
 * DebugLog
 * <p/>
 * The library's log: writes to the Android log under the name of the class that made it, while enabled.
 */
public class DebugLog
{
    private final boolean enabled;
    private final String tag;

    public DebugLog(boolean enabled)
    {
        this.enabled = enabled;
        // Frame 0 is this constructor and frame 1 the code that called it, so a log made inside a
        // class a.b.Reader takes "a.b.Reader" here.
        String className = new Throwable().getStackTrace()[1].getClassName();
        // Keeps the part after the last dot, "Reader"; a name without a dot gives lastIndexOf -1
        // and so keeps the whole name.
        this.tag = className.substring(className.lastIndexOf('.') + 1);
    }

    public void log(String message)
    {
        if (enabled)
            Log.v(tag, String.valueOf(message));
    }

    public void log(Throwable throwable)
    {
        if (enabled)
            Log.v(tag, String.valueOf(throwable));
    }

    public void debug(String message)
    {
        if (enabled)
            Log.d(tag, String.valueOf(message));
    }

    public void debug(Throwable throwable)
    {
        if (enabled)
            Log.d(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public void debug(String message, Throwable throwable)
    {
        if (enabled)
            Log.d(tag, String.valueOf(message), throwable);
    }

    public void info(String message)
    {
        if (enabled)
            Log.i(tag, String.valueOf(message));
    }

    /**
     * Logs the bytes as hexadecimal text.
     */
    public void info(byte[] bytes)
    {
        if (enabled)
            Log.i(tag, bytes == null ? "null" : ByteUtils.toHex(bytes));
    }

    public void warn(String message)
    {
        if (enabled)
            Log.w(tag, String.valueOf(message));
    }

    public void error(String message)
    {
        if (enabled)
            Log.e(tag, String.valueOf(message));
    }

    public void error(Throwable throwable)
    {
        // Logs only the throwable's string form, with no stack trace; exception below passes the
        // throwable itself so its trace is written.
        if (enabled)
            Log.e(tag, String.valueOf(throwable));
    }

    /**
     * Logs the throwable with its stack trace.
     */
    public void exception(Throwable throwable)
    {
        if (enabled)
            Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
