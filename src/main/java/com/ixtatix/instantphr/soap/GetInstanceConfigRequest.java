/*
 * Builds the parameterless GetInstanceConfig call and gives the action string that PhrSoapClient
 * sends with it.
 */
package com.ixtatix.instantphr.soap;

import org.ksoap2.serialization.SoapObject;

public class GetInstanceConfigRequest {
    public SoapObject toSoapRequest() {
        SoapObject request = new SoapObject("http://tempuri.org/","GetInstanceConfig");
        return request;
    }

    public String getSoapAction() {
        return "http://tempuri.org/GetInstanceConfig";
    }
}
