/*
 * Carries the three inputs of the GetBelnovelToken SOAP call and turns them into a ksoap2
 * SoapObject plus the matching SOAP action.
 */
package com.ixtatix.instantphr.iphr.webservice;

import org.ksoap2.serialization.SoapObject;

public class BelnovelTokenRequest {
	public String authToken;
	public String deviceName;
	public String recordGuid;

	public SoapObject toSoapObject() {
		SoapObject rpc = new SoapObject("http://tempuri.org/", "GetBelnovelToken");
		// Property names must match the service's parameter names exactly; null fields are added
		// as they are.
		rpc.addProperty("strEncryptedAuthToken", authToken);
		rpc.addProperty("strDeviceName", deviceName);
		rpc.addProperty("recordGuid", recordGuid);
		return rpc;
	}

	public String getSoapAction() {
		return "http://tempuri.org/GetBelnovelToken";
	}
}
