/*
 * Stand-in for ksoap2's SoapFault (ksoap2-android is not served): a SOAP 1.1 Fault read from a response body.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
    }
}
