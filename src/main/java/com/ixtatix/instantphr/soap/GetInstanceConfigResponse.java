/*
 * Receives the instance configuration as an AppConfig through a single KvmSerializable property.
 * It has no register method, so PhrSoapClient adds its mappings directly before the call.
 */
package com.ixtatix.instantphr.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public class GetInstanceConfigResponse extends SoapEntity {
    public AppConfig instanceConfig;

    @Override
    public Object getProperty(int i) {
        return instanceConfig;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
        info.name = "GetInstanceConfigResult";
        info.type = AppConfig.class;
    }

    @Override
    public int getPropertyCount() {
        return 1;
    }

    @Override
    public void setProperty(int index, Object value) {
        instanceConfig =  (AppConfig)value;
    }

}
