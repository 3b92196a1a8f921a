/*
 * Builds the ValidateToken SOAP call, sending the encrypted auth token and device name as
 * strEncryptedAuthToken and strDeviceName, and supplies the matching SOAP action.
 */
package com.ixtatix.instantphr.soap;

import org.ksoap2.serialization.SoapObject;

public class ValidateTokenRequest {
    public String encryptedAuthToken;
    public String deviceName;

    public SoapObject buildRequest() {

        SoapObject request = new SoapObject("http://tempuri.org/", "ValidateToken");
        request.addProperty("strEncryptedAuthToken", encryptedAuthToken);
        request.addProperty("strDeviceName", deviceName);

        return request;
    }

    public String getSoapAction() {
        return "http://tempuri.org/ValidateToken";
    }

}
