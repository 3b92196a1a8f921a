package com.ixtatix.instantphr.soap;

import com.ixtatix.instantphr.iphr.webservice.BelnovelTokenRequest;
import com.ixtatix.instantphr.iphr.webservice.BelnovelTokenResponse;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public final class PhrSoapClient {
	public String endpointUrl;

	public boolean useDotNet = true;

public	GetInstanceConfigResponse getInstanceConfig(GetInstanceConfigRequest request)
			throws IOException, XmlPullParserException {

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.o = useDotNet;
		envelope.p = true;
		envelope.a(request.toSoapRequest());
		envelope.addMapping("http://tempuri.org/", "GetInstanceConfigResponse",
				(new GetInstanceConfigResponse()).getClass());
		envelope.addMapping("http://tempuri.org/", "SiteInstanceConfiguration",
				(new AppConfig()).getClass());
				new org.ksoap2.transport.a_2(endpointUrl).a(request.getSoapAction(),
				envelope);

				if (envelope.a instanceof SoapFault) {
					SoapFault fault = (SoapFault) envelope.a;
					 return null;
				} else
					return (GetInstanceConfigResponse) envelope.a;
	}

	public ValidateTokenResponse invokeQuery(ValidateTokenRequest request)
			throws IOException, XmlPullParserException {

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.o = useDotNet;
		envelope.a(request.toSoapRequest());
		(new ValidateTokenResponse()).register(envelope);
		new org.ksoap2.transport.a_2(endpointUrl).a(request.getSoapAction(),
				envelope);

		if (envelope.a instanceof SoapFault) {
			SoapFault fault = (SoapFault) envelope.a;
			 return null;
		} else
			return (ValidateTokenResponse) envelope.a;
	}

	public DeAuthorizeTokenResponse deAuthorizeToken(
			DeAuthorizeTokenRequest request) throws IOException,
			XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.o = useDotNet;
		envelope.a(request.toSoapRequest());
		(new DeAuthorizeTokenResponse()).register(envelope);
		new org.ksoap2.transport.a_2(endpointUrl).a(request.getSoapAction(),
				envelope);

		if (envelope.a instanceof SoapFault) {
			 return null;
		} else
			return (DeAuthorizeTokenResponse) envelope.a;
	}

	public GetMenuXmlResponse getMenuXml(GetMenuXmlRequest request)
			throws IOException, XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.o = useDotNet;
		envelope.a(request.toSoapRequest());
		(new GetMenuXmlResponse()).register(envelope);
		new org.ksoap2.transport.a_2(endpointUrl).a(request.getSoapAction(),
				envelope);
		return (GetMenuXmlResponse) envelope.a;
	}

	public GetAuthorizedRecordsResponse getAuthorizedRecords(
			GetAuthorizedRecordsRequest request) throws IOException,
			XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.o = useDotNet;
		envelope.a(request.toSoapRequest());
		(new GetAuthorizedRecordsResponse()).register(envelope);
		(new PatientRecord()).register(envelope);
		(new RecordList()).register(envelope);
		new org.ksoap2.transport.a_2(endpointUrl).a(request.getSoapAction(),
				envelope);
        return (GetAuthorizedRecordsResponse) envelope.a;
    }

	public GetNotificationCountResponse getNotificationCount(GetNotificationCountRequest request)
			throws IOException, XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.o = useDotNet;
		envelope.a(request.toSoapRequest());
		(new GetNotificationCountResponse()).register(envelope);
		new org.ksoap2.transport.a_2(endpointUrl).a(request.getSoapAction(),
				envelope);
		return (GetNotificationCountResponse) envelope.a;
	}

	public BelnovelTokenResponse invokeCatalog(BelnovelTokenRequest request) throws IOException, XmlPullParserException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.o = useDotNet;
		envelope.a(request.toSoapObject());
		(new BelnovelTokenResponse()).register(envelope);
		new org.ksoap2.transport.a_2(endpointUrl).a(request.getSoapAction(), envelope);

		if (envelope.a instanceof SoapFault) {
			SoapFault fault = (SoapFault) envelope.a;
			return null;
		} else return (BelnovelTokenResponse) envelope.a;
	}
}
