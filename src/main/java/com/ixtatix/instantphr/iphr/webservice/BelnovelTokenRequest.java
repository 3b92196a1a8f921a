package com.ixtatix.instantphr.iphr.webservice;

import org.ksoap2.a.j;

public class BelnovelTokenRequest {
	public String authToken;
	public String deviceName;
	public String recordGuid;

	public j toSoapObject() {
		j rpc = new j("http://tempuri.org/", "GetBelnovelToken");
		rpc.b("strEncryptedAuthToken", authToken);
		rpc.b("strDeviceName", deviceName);
		rpc.b("recordGuid", recordGuid);
		return rpc;
	}

	public String getSoapAction() {
		return "http://tempuri.org/GetBelnovelToken";
	}
}
