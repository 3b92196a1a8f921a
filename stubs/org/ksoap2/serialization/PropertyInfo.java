/*
 * Stand-in for ksoap2's PropertyInfo (ksoap2-android is not served): a property's element name, expected type and
 * value.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    /** The class a response element is read as (String, Integer, Long, Boolean, a KvmSerializable, Vector). */
    public Object type;
    public Object value;
}
