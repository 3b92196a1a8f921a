/*
 * Types the authorized-records array. Its items are PatientRecord, the array registers under its
 * array type name, and each child element is matched by the record element name.
 */
package com.ixtatix.instantphr.soap;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class RecordList extends SoapObjectVector {

    @Override
    protected Class<?> getItemClass() {
        return PatientRecord.class;
    }

    public void register(SoapSerializationEnvelope envelope) {
        super.registerWithNamespace(envelope, "http://tempuri.org/", "ArrayOfAuthorizedRecordForNativeApp" );
    }

    @Override
    protected String getElementName() {
        return "AuthorizedRecordForNativeApp";
    }

}
