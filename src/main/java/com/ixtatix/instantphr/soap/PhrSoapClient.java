/*
 * Each method wraps one remote operation. It builds a SOAP 1.1 envelope, attaches the request
 * object, registers the response classes the parser should create, and sends the envelope over
 * HTTP to the url field. Every method returns null when the reply body is a SOAP fault and
 * otherwise casts the parsed body to its response type. Transport and XML parsing errors propagate
 * to the caller. The url field must be set before any call, since each call builds a new transport
 * from it.
 */
package com.ixtatix.instantphr.soap;

import com.ixtatix.instantphr.iphr.webservice.BelnovelTokenRequest;
import com.ixtatix.instantphr.iphr.webservice.BelnovelTokenResponse;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public final class PhrSoapClient {
	/**
	 * Endpoint address, read on every call; no default is set.
	 */
	public String url;

	/**
	 * Copied into each envelope's dotNet flag. It is true by default, which selects ksoap2's
	 * .NET-style encoding.
	 */
	public boolean useDotNet = true;

public	GetInstanceConfigResponse getInstanceConfig(GetInstanceConfigRequest request)
			throws IOException, XmlPullParserException {

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = useDotNet;
		// Only this call lets the parser skip elements that the mapped classes do not declare,
		// instead of failing on them.
		envelope.avoidExceptionForUnknownProperty = true;
		envelope.setOutputSoapObject(request.toSoapRequest());
		// GetInstanceConfigResponse has no register method, so both mappings are added here
		// directly. The second mapping makes the nested configuration element parse into
		// AppConfig.
		envelope.addMapping("http://tempuri.org/", "GetInstanceConfigResponse",
				GetInstanceConfigResponse.class);
		envelope.addMapping("http://tempuri.org/", "SiteInstanceConfiguration",
				AppConfig.class);
				new org.ksoap2.transport.HttpTransportSE(url).call(request.getSoapAction(),
				envelope);

				// A server fault is left in bodyIn as a SoapFault, so returning null is how
				// callers learn of it.
				if (envelope.bodyIn instanceof SoapFault) {
					 return null;
				} else
					return (GetInstanceConfigResponse) envelope.bodyIn;
	}

	public ValidateTokenResponse validateToken(ValidateTokenRequest request)
			throws IOException, XmlPullParserException {

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = useDotNet;
		envelope.setOutputSoapObject(request.buildRequest());
		(new ValidateTokenResponse()).register(envelope);
		// The response mapping is registered before the call, since the parser picks the class for
		// each incoming element as it reads it.
		new org.ksoap2.transport.HttpTransportSE(url).call(request.getSoapAction(),
				envelope);

		if (envelope.bodyIn instanceof SoapFault) {
			 return null;
		} else
			return (ValidateTokenResponse) envelope.bodyIn;
	}

	public DeAuthorizeTokenResponse deAuthorizeToken(
			DeAuthorizeTokenRequest request) throws IOException,
			XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = useDotNet;
		envelope.setOutputSoapObject(request.toSoapRequest());
		(new DeAuthorizeTokenResponse()).register(envelope);
		new org.ksoap2.transport.HttpTransportSE(url).call(request.getSoapAction(),
				envelope);

		if (envelope.bodyIn instanceof SoapFault) {
			 return null;
		} else
			return (DeAuthorizeTokenResponse) envelope.bodyIn;
	}

	public GetMenuXmlResponse getMenuXml(GetMenuXmlRequest request)
			throws IOException, XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = useDotNet;
		envelope.setOutputSoapObject(request.toSoapRequest());
		(new GetMenuXmlResponse()).register(envelope);
		new org.ksoap2.transport.HttpTransportSE(url).call(request.getSoapAction(),
				envelope);
		if (envelope.bodyIn instanceof SoapFault) {
			 return null;
		} else
			return (GetMenuXmlResponse) envelope.bodyIn;
	}

	public GetAuthorizedRecordsResponse getAuthorizedRecords(
			GetAuthorizedRecordsRequest request) throws IOException,
			XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = useDotNet;
		envelope.setOutputSoapObject(request.toSoapRequest());
		(new GetAuthorizedRecordsResponse()).register(envelope);
		(new PatientRecord()).register(envelope);
		(new RecordList()).register(envelope);
		// All three mappings are in place before the call, so the result, its array and each
		// record element are built as typed objects rather than generic SoapObjects.
		new org.ksoap2.transport.HttpTransportSE(url).call(request.getSoapAction(),
				envelope);
		if (envelope.bodyIn instanceof SoapFault) {
			 return null;
		} else
			return (GetAuthorizedRecordsResponse) envelope.bodyIn;
    }

	public GetNotificationCountResponse getNotificationCount(GetNotificationCountRequest request)
			throws IOException, XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = useDotNet;
		envelope.setOutputSoapObject(request.toSoapRequest());
		(new GetNotificationCountResponse()).register(envelope);
		new org.ksoap2.transport.HttpTransportSE(url).call(request.getSoapAction(),
				envelope);
		if (envelope.bodyIn instanceof SoapFault) {
			 return null;
		} else
			return (GetNotificationCountResponse) envelope.bodyIn;
	}

	public BelnovelTokenResponse getBelnovelToken(BelnovelTokenRequest request) throws IOException, XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = useDotNet;
		envelope.setOutputSoapObject(request.toSoapObject());
		(new BelnovelTokenResponse()).register(envelope);
		new org.ksoap2.transport.HttpTransportSE(url).call(request.getSoapAction(), envelope);

		if (envelope.bodyIn instanceof SoapFault) {
			return null;
		} else return (BelnovelTokenResponse) envelope.bodyIn;
	}
}
