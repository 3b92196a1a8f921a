package com.belnovel.mobile;

/**
 * PackageAccess
 * <p/>
 * Class to handle determining which features your application has access to.
 */
public class PackageAccess
{
    public enum Feature
    {
        BLE("bluetooth"),
        OCR("ocr");

        public final String name;

        Feature(String name)
        {
            this.name = name;
        }
    }

    public static boolean hasAccess(Feature accessRequired)
    {
        boolean hasAccess = true;
        return hasAccess;
    }

    public static void throwAccessException(Feature feature)
    {
        throw new RuntimeException("You do not have access to " + feature.name + "!");
    }
}
