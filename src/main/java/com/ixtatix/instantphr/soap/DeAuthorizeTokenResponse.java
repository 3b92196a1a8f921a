/*
 * Receives the boolean result of DeAuthorizeToken. ksoap2 asks getPropertyInfo for the single
 * element name and type, then passes the parsed value to setProperty. The index is ignored because
 * there is only one property. register maps the response element to this class.
 */
package com.ixtatix.instantphr.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class DeAuthorizeTokenResponse extends SoapEntity {
    public boolean deAuthorizeTokenResult;

    @Override
    public Object getProperty(int i) {
        return deAuthorizeTokenResult;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
        info.name = "DeAuthorizeTokenResult";
        info.type = Boolean.class;
    }

    @Override
    public int getPropertyCount() {
        return 1;
    }

    @Override
    public void setProperty(int index, Object value) {
        deAuthorizeTokenResult = (Boolean)value;
    }

    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping("http://tempuri.org/", "DeAuthorizeTokenResponse", this.getClass());
    }
}
