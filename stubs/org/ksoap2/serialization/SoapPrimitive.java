/*
 * Stand-in for ksoap2's SoapPrimitive (ksoap2-android is not served): the text of a response element read with no
 * type the envelope converts to.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
