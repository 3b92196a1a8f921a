/*
 * Receives the notification count for a record as an int held in one property.
 */
package com.ixtatix.instantphr.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class GetNotificationCountResponse extends SoapEntity {
	public int count;

	@Override
	public Object getProperty(int i) {
		return count;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		info.name = "GetNotificationCountResult";
		info.type = Integer.TYPE;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void setProperty(int index, Object value) {
		// The value arrives as a SoapPrimitive whose text is parsed, so "7" sets count to 7. Text
		// that is not an integer throws NumberFormatException.
		SoapPrimitive soapValue = (SoapPrimitive) value;
		count = Integer.parseInt(soapValue.toString());
	}

	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping("http://tempuri.org/", "GetNotificationCountResponse",
				this.getClass());
	}
}
