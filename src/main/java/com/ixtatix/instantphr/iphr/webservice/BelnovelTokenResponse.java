package com.ixtatix.instantphr.iphr.webservice;

import com.ixtatix.instantphr.soap.SoapEntity;
import com.ixtatix.instantphr.soap.BelnovelRecordInfo;

import java.util.Hashtable;

import org.ksoap2.a.i;
import org.ksoap2.a.l;

public class BelnovelTokenResponse extends SoapEntity {
	public BelnovelRecordInfo result;

	public void register(l smd) {
		smd.a("http://tempuri.org/", "GetBelnovelTokenResponse", getClass());
		BelnovelRecordInfo instance = new BelnovelRecordInfo();
		instance.register(smd);
	}

	@Override
	public Object getProperty(int index) {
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
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, i info) {
		info.h="GetBelnovelTokenResult";
		info.l=BelnovelRecordInfo.class;
	}
}
