/*
 * Describes the GetBelnovelToken response to the ksoap2 serializer as a single property holding a
 * BelnovelRecordInfo.
 */
package com.ixtatix.instantphr.iphr.webservice;

import com.ixtatix.instantphr.soap.SoapEntity;
import com.ixtatix.instantphr.soap.BelnovelRecordInfo;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class BelnovelTokenResponse extends SoapEntity {
	public BelnovelRecordInfo result;

	public void register(SoapSerializationEnvelope smd) {
		// Maps the response element to this class, then registers BelnovelRecordInfo's own
		// mappings so the nested result can be built too.
		smd.addMapping("http://tempuri.org/", "GetBelnovelTokenResponse", getClass());
		BelnovelRecordInfo instance = new BelnovelRecordInfo();
		instance.register(smd);
	}

	@Override
	public Object getProperty(int index) {
		// The index is ignored: with one property, every index refers to result.
		return result;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void setProperty(int index, Object value) {
		result = (BelnovelRecordInfo) value;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
		// This name and type let the serializer match the result element and build it as a
		// BelnovelRecordInfo.
		info.name="GetBelnovelTokenResult";
		info.type=BelnovelRecordInfo.class;
	}
}
