/*
 * Feature gate checked before OCR entry points: hasAccess returns true for any feature, and
 * throwAccessException always throws a RuntimeException.
 */
package com.belnovel.mobile.ocr;

class PackageAccess {

    enum Feature {
        OCR("ocr");

        public final String name;

        Feature(String name) {
            this.name = name;
        }
    }

    static void throwAccessException(Feature feature)
    {
        throw new RuntimeException("You do not have access to " + feature.name + "!");
    }

    static boolean hasAccess(Feature feature) {
        return true;
    }
}
