/*
 * Builds the GetMenuXml call with the language code as its only parameter, plus the action string
 * sent with it.
 */
package com.ixtatix.instantphr.soap;

import org.ksoap2.serialization.SoapObject;

public class GetMenuXmlRequest {
    public String languageCode;

    public SoapObject toSoapRequest() {
        SoapObject request = new SoapObject("http://tempuri.org/","GetMenuXml");
        request.addProperty("languageCode", languageCode);
        return request;
    }

    public String getSoapAction() {
        return "http://tempuri.org/GetMenuXml";
    }
}
