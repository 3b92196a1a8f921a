/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2-android is not served): a SOAP 1.1 envelope holding the outgoing body
 * object and, after a call, the parsed incoming body. Only the members the app calls.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The parsed response body: the mapped object, or a SoapFault. */
    public Object bodyIn;
    public Object bodyOut;
    /** .NET style: the body's children are written in the body element's namespace. */
    public boolean dotNet;

    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
