package com.belnovel.util;

/**
 * Byte helpers for the peripheral protocols.
 */
public class ByteUtils
{
    /**
     * @return the byte read as an unsigned value
     */
    public static int toUnsignedInt(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Copies the source bytes into the start of the destination.
     */
    public static void copy(byte[] destination, byte[] source)
    {
        System.arraycopy(source, 0, destination, 0, Math.min(source.length, destination.length));
    }

    /**
     * @return the bytes as hexadecimal text
     */
    public static String toHex(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes)
        {
            builder.append(String.format("%02X", value & 0xFF));
        }
        return builder.toString();
    }
}
