/*
 * Receives the authorized records as a RecordList. Declaring the single property's type as
 * RecordList tells the parser to build that list for the result element. register also maps
 * RecordList, so that mapping is present whenever this response is registered.
 */
package com.ixtatix.instantphr.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class GetAuthorizedRecordsResponse extends SoapEntity {
    public RecordList authorizedRecords;

    @Override
    public Object getProperty(int i) {

        return authorizedRecords;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
        info.name = "GetAuthorizedRecordsResult";
        info.type = RecordList.class;
    }

    @Override
    public int getPropertyCount() {
        return 1;
    }

    @Override
    public void setProperty(int index, Object value) {
        authorizedRecords = (RecordList)value;
    }

    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping("http://tempuri.org/", "GetAuthorizedRecordsResponse", this.getClass());
        (new RecordList()).register(envelope);
    }
}
