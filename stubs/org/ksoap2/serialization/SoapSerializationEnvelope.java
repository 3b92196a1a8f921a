/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2-android is not served): writes the SOAP 1.1 request for the
 * output SoapObject and reads the response body into the classes mapped by namespace and element name, filling each
 * KvmSerializable property by its PropertyInfo name and type; a Fault becomes a SoapFault in bodyIn.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Skip response elements that no property of the object being read is named after. */
    public boolean avoidExceptionForUnknownProperty;
    private final Map<String, Class> mappings = new HashMap<>();

    public SoapSerializationEnvelope(int version) {
        // The version is ignored here and the envelope is always written and read in the SOAP 1.1
        // namespace, where ksoap2 uses the SOAP 1.0 or 1.2 namespace when VER10 or VER12 is
        // passed.
        super(version);
    }

    public void addMapping(String namespace, String name, Class clazz) {
        mappings.put("{" + namespace + "}" + name, clazz);
    }

    public byte[] createRequestData() throws IOException {
        SoapObject body = (SoapObject) bodyOut;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer xw = Xml.newSerializer();
        xw.setOutput(out, "UTF-8");
        xw.startDocument("UTF-8", null);
        xw.setPrefix("i", XSI);
        xw.setPrefix("d", XSD);
        xw.setPrefix("v", ENV);
        xw.startTag(ENV, "Envelope");
        xw.startTag(ENV, "Header").endTag(ENV, "Header");
        xw.startTag(ENV, "Body");
        xw.setPrefix(dotNet ? "" : "n0", body.namespace);
        xw.startTag(body.namespace, body.name);
        String childNamespace = dotNet ? body.namespace : "";
        for (PropertyInfo property : body.properties) {
            xw.startTag(childNamespace, property.name);
            if (property.value == null) {
                xw.attribute(XSI, "nil", "true");
            } else {
                // Each value is written as its toString text with no xsi:type attribute, whereas
                // ksoap2 adds type attributes unless implicitTypes is set, and writes a nested
                // SoapObject or KvmSerializable as child elements.
                xw.text(property.value.toString());
            }
            xw.endTag(childNamespace, property.name);
        }
        xw.endTag(body.namespace, body.name);
        xw.endTag(ENV, "Body");
        xw.endTag(ENV, "Envelope");
        xw.endDocument();
        return out.toByteArray();
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        p.nextTag();
        if ("Header".equals(p.getName())) {
            // The Header is skipped here, where ksoap2 reads it into headerIn.
            skip(p);
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        p.nextTag();
        bodyIn = ENV.equals(p.getNamespace()) && "Fault".equals(p.getName()) ? readFault(p) : read(p, null);
    }

    private SoapFault readFault(XmlPullParser p) throws IOException, XmlPullParserException {
        String code = null;
        String text = null;
        while (p.nextTag() == XmlPullParser.START_TAG) {
            if ("faultcode".equals(p.getName())) {
                code = p.nextText();
            } else if ("faultstring".equals(p.getName())) {
                text = p.nextText();
            } else {
                skip(p);
            }
        }
        return new SoapFault(code, text);
    }

    /** Reads the element the parser is on, up to its end tag, as the expected type or the mapped class. */
    private Object read(XmlPullParser p, Object expected) throws IOException, XmlPullParserException {
        if ("true".equals(p.getAttributeValue(XSI, "nil"))) {
            skip(p);
            return null;
        }
        // The class comes only from the mapping or the expected type, and an xsi:type attribute is
        // never read, unlike ksoap2, which looks the class up from it.
        Class mapped = mappings.get("{" + p.getNamespace() + "}" + p.getName());
        Object type = mapped != null && !isSerializable(expected) ? mapped : expected;
        if (isSerializable(type)) {
            KvmSerializable object;
            try {
                object = (KvmSerializable) ((Class) type).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create " + type, e);
            }
            while (p.nextTag() == XmlPullParser.START_TAG) {
                readProperty(p, object);
            }
            return object;
        }
        if (type == Vector.class) {
            Vector<Object> items = new Vector<>();
            while (p.nextTag() == XmlPullParser.START_TAG) {
                items.add(read(p, null));
            }
            return items;
        }
        String namespace = p.getNamespace();
        String name = p.getName();
        StringBuilder text = new StringBuilder();
        SoapObject complex = null;
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() == XmlPullParser.START_TAG) {
                if (complex == null) complex = new SoapObject(namespace, name);
                complex.addProperty(p.getName(), read(p, null));
            } else if (p.getEventType() == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        if (complex != null) return complex;
        String value = text.toString();
        if (type == String.class) return value;
        if (type == Integer.class) return Integer.valueOf(value.trim());
        if (type == Long.class) return Long.valueOf(value.trim());
        if (type == Boolean.class) return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
        return new SoapPrimitive(value);
    }

    private void readProperty(XmlPullParser p, KvmSerializable object) throws IOException, XmlPullParserException {
        String name = p.getName();
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            object.getPropertyInfo(i, null, info);
            if (name.equals(info.name)) {
                object.setProperty(i, read(p, info.type));
                return;
            }
        }
        if (!avoidExceptionForUnknownProperty) {
            throw new RuntimeException("Unknown Property: " + name);
        }
        skip(p);
    }

    private static boolean isSerializable(Object type) {
        return type instanceof Class && KvmSerializable.class.isAssignableFrom((Class) type);
    }

    private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int event = p.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
    }
}
