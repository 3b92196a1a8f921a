/*
 * Builds the GetAuthorizedRecords call with the encrypted token and device name as named
 * parameters, and supplies the matching action string that PhrSoapClient passes to the transport.
 */
package com.ixtatix.instantphr.soap;

import org.ksoap2.serialization.SoapObject;

public class GetAuthorizedRecordsRequest {
    public String encryptedAuthToken;

    public String deviceName;

    public SoapObject toSoapRequest() {
        SoapObject request = new SoapObject("http://tempuri.org/","GetAuthorizedRecords");
        request.addProperty("strEncryptedAuthToken", encryptedAuthToken);
        request.addProperty("strDeviceName", deviceName);
        return request;
    }

    public String getSoapAction() {
        return "http://tempuri.org/GetAuthorizedRecords";
    }
}
