/*
 * Marks classes that ksoap2 fills through KvmSerializable; it adds no members.
 */
package com.ixtatix.instantphr.soap;

import org.ksoap2.serialization.KvmSerializable;

public abstract class SoapEntity implements KvmSerializable {
}
