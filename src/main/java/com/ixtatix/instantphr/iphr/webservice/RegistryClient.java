/*
 * Looks up a site's instance details in a central registry. The site code is posted as the form
 * field id to registryUrl, and the XML reply is parsed into a Contact with a name, a web URL and a
 * service URL. Network, parsing and missing-element errors are all caught, printed and turned into
 * a null result.
 */
package com.ixtatix.instantphr.iphr.webservice;

import android.util.Log;

import com.ixtatix.instantphr.iphr.model.Contact;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegistryClient {
	public static String TAG = "RegistryClient";
	/** The registry's address; a setting, so a run can point it at another host. */
	public static String registryUrl = "https://registry.instance-lookup.example/service/instance.aspx";

	public static Contact getInstanceInfo(String siteCode) {
		Log.d(TAG, "Calling RegistryHelper::GetInstanceInfo");
		if (siteCode.trim() == "") {
			throw new InvalidParameterException("ClientCode is missing");
		}
		return fetchInstance(siteCode);
	}

	private static String getElementText(String tag, Element element) {
		// Takes the first element with the tag and returns the value of its first child, so
		// <url>x</url> gives x. An empty element has no child and throws, which fetchInstance
		// turns into null.
		return element.getElementsByTagName(tag).item(0).getChildNodes().item(0).getNodeValue();
	}

	private static Contact fetchInstance(String clientCode) {
		HttpURLConnection httpCon = null;
		try {
			URL url = new URL(registryUrl);
			// URLEncoder turns spaces into +, so the code "a b" is sent as id=a+b, which is 6
			// bytes, and that byte count is the Content-Length.
			byte[] data = ("id=" + URLEncoder.encode(clientCode, "UTF-8")).getBytes();
			int dataLength = data.length;

			httpCon = (HttpURLConnection) url.openConnection();

			httpCon.setRequestMethod("POST");
			httpCon.setDoOutput(true);

			httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpCon.setRequestProperty("Content-Length", "" + Integer.toString(dataLength));
			httpCon.setRequestProperty("Content-Language", "en-US");
			httpCon.setRequestProperty("Content-Length", "" + Integer.toString(dataLength));
			httpCon.setRequestProperty("Content-Language", "en-US");

			DataOutputStream osr = new DataOutputStream(httpCon.getOutputStream());
			osr.write(data);
			osr.flush();
			osr.close();

			InputStream reader = httpCon.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Parsers that support this feature reject replies containing a DOCTYPE, and such
				// a reply then ends in null; other parsers parse as before.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support the feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(reader);
			NodeList mobileNodeList = doc.getElementsByTagName("mobileinstance");

			Contact instance = new Contact();
			// Every mobileinstance element writes into the same Contact, so the last one wins;
			// with none, an empty Contact is returned, not null.
			for (int i = 0; i < mobileNodeList.getLength(); i++) {
				Node node = mobileNodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) node;
					instance.setName(getElementText("name", e));
					instance.setUrl(getElementText("url", e));
					instance.setServiceUrl(getElementText("serviceUrl", e));
				}
			}
			return instance;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Disconnecting in finally releases the connection on success and on failure alike.
			if (httpCon != null) {
				httpCon.disconnect();
			}
		}
		return null;
	}
}
