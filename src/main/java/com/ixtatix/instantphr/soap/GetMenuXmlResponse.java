/*
 * Receives the menu as one XML string in a single property. The parser finds the result element by
 * the name from getPropertyInfo and hands its value to setProperty. register maps the response
 * element so the body parses into this class.
 */
package com.ixtatix.instantphr.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class GetMenuXmlResponse extends SoapEntity {
    public String menuXml;

    @Override
    public Object getProperty(int i) {
        return menuXml;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
        info.name = "GetMenuXmlResult";
        info.type = String.class;
    }

    @Override
    public int getPropertyCount() {
        return 1;
    }

    @Override
    public void setProperty(int index, Object value) {
        menuXml = (String)value;
    }

    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping("http://tempuri.org/", "GetMenuXmlResponse", this.getClass());
    }
}
