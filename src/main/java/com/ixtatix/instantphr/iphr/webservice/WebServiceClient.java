/*
 * Wraps the PHR SOAP service behind plain methods. Each call builds a fresh PhrSoapClient, points
 * it at the instance URL given to the constructor, fills a request and unwraps one field of the
 * reply. Calls that carry the auth token also send Build.MODEL as the device name. Failures are
 * caught and mapped to a fallback that depends on the method (null, empty string, false, -1 or an
 * empty record info), and three calls try a second time before falling back.
 */
package com.ixtatix.instantphr.iphr.webservice;

import android.os.Build;
import android.util.Log;

import com.ixtatix.instantphr.soap.AppConfig;
import com.ixtatix.instantphr.soap.DeAuthorizeTokenRequest;
import com.ixtatix.instantphr.soap.GetAuthorizedRecordsRequest;
import com.ixtatix.instantphr.soap.GetInstanceConfigRequest;
import com.ixtatix.instantphr.soap.GetInstanceConfigResponse;
import com.ixtatix.instantphr.soap.GetMenuXmlRequest;
import com.ixtatix.instantphr.soap.GetMenuXmlResponse;
import com.ixtatix.instantphr.soap.GetNotificationCountRequest;
import com.ixtatix.instantphr.soap.RecordList;
import com.ixtatix.instantphr.soap.PhrSoapClient;
import com.ixtatix.instantphr.soap.ValidateTokenRequest;
import com.ixtatix.instantphr.soap.BelnovelRecordInfo;

public class WebServiceClient {
	public static String TAG = WebServiceClient.class.toString();
	private String url;

	public WebServiceClient(String url) {
		this.url = url;
	}

	public AppConfig getInstanceConfig() {
		PhrSoapClient client = new PhrSoapClient();
		GetInstanceConfigRequest request = new GetInstanceConfigRequest();
		client.url = url;
		try {
            GetInstanceConfigResponse result = client.getInstanceConfig(request);
            // A reply without a config makes this log line throw, so that case also ends in the
            // catch and returns null.
            Log.d(TAG, "Calling : GetInstanceConfig : " + result.instanceConfig.toString());
			return result.instanceConfig;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getMenu(String languageCode) {
		PhrSoapClient client = new PhrSoapClient();
		GetMenuXmlRequest request = new GetMenuXmlRequest();
		request.languageCode = languageCode;
		client.url = url;
		try {
			GetMenuXmlResponse result = client.getMenuXml(request);
            Log.d(TAG, "Calling : GetMenu" + result.menuXml.toString());
			return result.menuXml.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// An empty string, not null, marks a failed menu download.
			return "";
		}

	}
	//The token check is retried once when the first call fails.
	public boolean validateToken(String authToken) {
		PhrSoapClient client = new PhrSoapClient();
		ValidateTokenRequest request = new ValidateTokenRequest();
		request.deviceName = Build.MODEL;
		request.encryptedAuthToken = authToken;
		client.url = url;
		try {
			// A false result can mean the service rejected the token or that both attempts failed;
			// callers cannot tell these apart.
			return client.validateToken(request).validateTokenResult;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Error " + e.getMessage());
		}
		try {
			return client.validateToken(request).validateTokenResult;
		} catch (Exception e) {
			// second attempt failed as well
		}
		return false;
	}

	public boolean deAuthorizeToken(String authToken){
		PhrSoapClient client = new PhrSoapClient();
		DeAuthorizeTokenRequest request = new DeAuthorizeTokenRequest();
		request.deviceName = Build.MODEL;
		request.encryptedAuthToken = authToken;
		client.url = url;
		try {
			// Returns false on any error, so a failed call reads the same as a refused
			// de-authorization.
			return client.deAuthorizeToken(request).deAuthorizeTokenResult;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Error " + e.getLocalizedMessage());
			return false;
		}
	}

	public RecordList getAuthorizedRecords(String authToken) {
		PhrSoapClient client = new PhrSoapClient();
		GetAuthorizedRecordsRequest request = new GetAuthorizedRecordsRequest();
		request.deviceName = Build.MODEL;
		request.encryptedAuthToken = authToken;
		client.url = url;
		try {
			return client.getAuthorizedRecords(request).authorizedRecords;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "ArrayOfAuthorizedRecordForNativeApp " + e.getLocalizedMessage());
			// null marks a failed call here.
			return null;
		}
	}
	
	public int getNotificationCount(String recordGuid) {
		PhrSoapClient client = new PhrSoapClient();
		GetNotificationCountRequest request = new GetNotificationCountRequest();
		request.recordGuid = recordGuid;
		client.url = url;
		try {
			return client.getNotificationCount(request).count;
		} catch (Exception e) {
			try {
				// On an exception the call is repeated once; the first error is logged only if the
				// retry also fails.
				return client.getNotificationCount(request).count;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
			Log.d(TAG, "PHRService Error on GetNotificationCount : " + e.getLocalizedMessage());
		}
		// -1 marks failure, so it cannot be mistaken for a real count of zero.
		return -1;
	}

	public BelnovelRecordInfo getBelnovelToken(String authToken,String recordGuid)
	{
		PhrSoapClient client = new PhrSoapClient();
		BelnovelTokenRequest request = new BelnovelTokenRequest();
		request.deviceName = Build.MODEL;
		request.authToken = authToken;
		request.recordGuid = recordGuid;
		client.url = url;
		try {
            BelnovelTokenResponse result = client.getBelnovelToken(request);
			return result.result;
		} catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error " + e.getMessage());
			try{
                BelnovelTokenResponse result = client.getBelnovelToken(request);
				return result.result;
			}catch (Exception e2)
			{
				// After two failed tries an empty BelnovelRecordInfo comes back instead of null,
				// so callers must check its contents rather than test for null.
				return new BelnovelRecordInfo();
			}
		}
	}
}
