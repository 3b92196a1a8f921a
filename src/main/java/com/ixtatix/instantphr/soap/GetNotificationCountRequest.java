/*
 * Builds the GetNotificationCount call for one record identified by its guid, and gives the action
 * string sent with it.
 */
package com.ixtatix.instantphr.soap;

import org.ksoap2.serialization.SoapObject;

public class GetNotificationCountRequest {
    public String recordGuid;

    public SoapObject toSoapRequest() {
        SoapObject request = new SoapObject("http://tempuri.org/","GetNotificationCount");
        request.addProperty("recordGuid", recordGuid);
        return request;
    }

    public String getSoapAction() {
        return "http://tempuri.org/GetNotificationCount";
    }
}
