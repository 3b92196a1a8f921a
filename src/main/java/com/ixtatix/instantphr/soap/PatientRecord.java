/*
 * Holds one authorized record returned by the service and lets ksoap2 read and fill it by index.
 * Indices 0 to 5 mean the same field in getProperty, getPropertyInfo and setProperty, so the three
 * switches and the count of 6 must change together. The class is mapped to the same element name
 * that RecordList uses for its items.
 */
package com.ixtatix.instantphr.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class PatientRecord extends SoapEntity {
    public int phrPersonId;
    public String displayName;
    public String recordGuid;
    public String recordImage;
    public boolean isCurrentlySelected;
    public String relationshipType;

    @Override
    public Object getProperty(int arg0) {
        // An index outside 0 to 5 falls through and yields null.
        switch(arg0) {
            case 0:
                return phrPersonId;
            case 1:
                return displayName;
            case 2:
                return recordGuid;
            case 3:
                return recordImage;
            case 4:
                return isCurrentlySelected;
            case 5:
                return relationshipType;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
        // Each case supplies the element name the parser matches and the type it converts to. An
        // unknown index leaves info untouched.
        switch(index) {
            case 0:
                info.name = "PHRPersonID";
                info.type = Integer.class;
                break;
            case 1:
                info.name = "DisplayName";
                info.type = String.class;
                break;
            case 2:
                info.name = "RecordGuid";
                info.type = String.class;
                break;
            case 3:
                info.name = "RecordImage";
                info.type = String.class;
                break;
            case 4:
                info.name = "IsCurrentlySelected";
                info.type = Boolean.class;
                break;
            case 5:
                info.name = "RelationshipType";
                info.type = String.class;
                break;
        }
    }

    @Override
    public int getPropertyCount() {
        return 6;
    }

    @Override
    public void setProperty(int index, Object value) {
        switch(index) {
            case 0:
                // The id is parsed from the value's text, so a primitive holding "42" becomes 42.
                // Non-numeric text throws NumberFormatException.
                this.phrPersonId = Integer.parseInt(value.toString());
                break;
            case 1:
                this.displayName = (String)value;
                break;
            case 2:
                this.recordGuid = (String)value;
                break;
            case 3:
                this.recordImage = (String)value;
                break;
            case 4:
                // The cast expects a Boolean value for index 4, which matches the type declared
                // for it in getPropertyInfo.
                this.isCurrentlySelected = (Boolean)value;
                break;
            case 5:
                this.relationshipType = (String)value;
                break;
        }
    }

    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping("http://tempuri.org/", "AuthorizedRecordForNativeApp", this.getClass());
    }
}
