/*
 * Receives the single boolean ValidateTokenResult returned by the ValidateToken call and registers
 * its element name so the envelope maps the response onto this class.
 */
package com.ixtatix.instantphr.soap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.util.Hashtable;

/**
 * Type-safe object representation of the ValidateToken response.
 */
public class ValidateTokenResponse extends SoapEntity {

    public boolean validateTokenResult;

    public ValidateTokenResponse()
    {
        // Required default constructor
    }

    @Override
    public Object getProperty(int i) {
        // Only one property exists, so the index is ignored and every index returns the result.
        return validateTokenResult;
    }

    @Override
    public int getPropertyCount() {
        return 1;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        info.name = "ValidateTokenResult";
        info.type = Boolean.class;
    }

    @Override
    public void setProperty(int index, Object value) {
        // Casts to Boolean and unboxes, so a null value throws NullPointerException.
        validateTokenResult = (Boolean)value;
    }

    public void register(SoapSerializationEnvelope cm) {
        cm.addMapping("http://tempuri.org/", "ValidateTokenResponse", this.getClass());
    }
}
