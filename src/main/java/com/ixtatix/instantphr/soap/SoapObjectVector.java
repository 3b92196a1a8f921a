/*
 * Base for list results: a Vector that also acts as a single-property KvmSerializable. Each child
 * element the parser reads is typed as the subclass's item class and appended through setProperty.
 */
package com.ixtatix.instantphr.soap;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public abstract class SoapObjectVector extends Vector implements KvmSerializable {
	public void registerWithNamespace(SoapSerializationEnvelope envelope,
			String namespace, String name) {
		envelope.addMapping(namespace, name, this.getClass());
		registerElement(envelope, namespace);
	}

	private void registerElement(SoapSerializationEnvelope envelope,
			String namespace) {
		// Instantiates the item class only to check that it implements KvmSerializable. If
		// construction fails, the error is printed and no item mapping is added.
		Class elementClass = getItemClass();
		try {
			Object untypedObject = elementClass.newInstance();
			if (untypedObject instanceof KvmSerializable) {
				envelope.addMapping(namespace, "", elementClass);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected String getElementName() {
		return "item";
	}

	protected abstract Class<?> getItemClass();

	/**
	 * implementation of the KvmSerializable interface
	 */
	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public Object getProperty(int arg0) {
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getPropertyInfo(int arg0, Hashtable arg1, PropertyInfo info) {
		info.name = getElementName();
		info.type = getItemClass();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setProperty(int arg0, Object arg1) {
		// Appends in arrival order, so a list of three records calls this three times and ends
		// with three elements.
		addElement(arg1);
	}

}
