/*
 * Carries the three SDK session credentials returned by the service as a SOAP entity. It exposes
 * them through index-based property methods in the order user id, access token, organization id.
 */
package com.ixtatix.instantphr.soap;

import android.text.TextUtils;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.util.Hashtable;

public class BelnovelRecordInfo extends SoapEntity {

    public String belnovelUserId;
    public String accessToken;
    public String organizationId;

    public BelnovelRecordInfo()
    {
    }

    @Override
    public Object getProperty(int i) {


        switch(i) {

            case 0:
                return this.belnovelUserId;

            case 1:
                return this.accessToken;

            case 2:
                return this.organizationId;
        }

        return null;
    }

    @Override
    public int getPropertyCount() {

        // Fixed at 3 to match cases 0 to 2 in the switches; reading a higher index gives null, and
        // writing one is ignored.
        return 3;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {

        switch (index) {

            case 0:
                info.name = "belnovelUserId";
                info.type = String.class;
                break;

            case 1:
                info.name = "accessToken";
                info.type = String.class;
                break;

            case 2:
                info.name = "organizationId";
                info.type = String.class;
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value) {
        switch (index) {
            case 0:
                this.belnovelUserId = (String) value;
                break;

            case 1:
                this.accessToken = (String) value;
                break;

            case 2:
                this.organizationId = (String) value;
                break;
        }

    }

    /**
     * Maps the BelnovelRecordInfo element in the service namespace to this class, so the envelope
     * deserializes that element into an instance.
     */
    public void register(SoapSerializationEnvelope cm) {
        cm.addMapping("http://tempuri.org/", "BelnovelRecordInfo", this.getClass());
    }

    /**
     * True only when all three values are non-null and non-empty; for example, a missing access
     * token makes it false.
     */
    public boolean isComplete()
    {
        return !TextUtils.isEmpty(belnovelUserId) && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(organizationId);
    }
}
