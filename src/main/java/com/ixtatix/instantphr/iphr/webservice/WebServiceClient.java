package com.ixtatix.instantphr.iphr.webservice;

import android.os.Build;
import android.util.Log;

import com.ixtatix.instantphr.soap.AppConfig;
import com.ixtatix.instantphr.api.soap.CheckDeviceRequest;
import com.ixtatix.instantphr.api.soap.GetAuthorizedRecordsRequest;
import com.ixtatix.instantphr.api.soap.GetInstanceConfigRequest;
import com.ixtatix.instantphr.api.soap.GetInstanceConfigResponse;
import com.ixtatix.instantphr.api.soap.GetMenuRequest;
import com.ixtatix.instantphr.api.soap.GetMenuResponse;
import com.ixtatix.instantphr.api.soap.GetNotificationCountRequest;
import com.ixtatix.instantphr.soap.RecordList;
import com.ixtatix.instantphr.api.soap.SoapClient;
import com.ixtatix.instantphr.soap.ValidateTokenRequest;
import com.ixtatix.instantphr.soap.BelnovelRecordInfo;

public class WebServiceClient {
	public static String TAG = WebServiceClient.class.toString();
	private String url;

	public WebServiceClient(String url) {
		this.url = url;
	}

	public AppConfig getInstanceConfig() {
		SoapClient client = new SoapClient();
		GetInstanceConfigRequest request = new GetInstanceConfigRequest();
		client.url = url;
		try {
            GetInstanceConfigResponse result = client.send(request);
            Log.d(TAG, "Calling : GetInstanceConfig : " + result.result.toString());
			return result.result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getMenu(String key) {
		SoapClient client = new SoapClient();
		GetMenuRequest request = new GetMenuRequest();
		request.menuName = key;
		client.url = url;
		try {
			GetMenuResponse result = client.send(request);
            Log.d(TAG, "Calling : GetMenu" + result.result.toString());
			return result.result.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}
	//Registration is retried once when the first call fails.
	public boolean registerDevice(String authToken) {
		SoapClient client = new SoapClient();
		ValidateTokenRequest request = new ValidateTokenRequest();
		request.deviceName = Build.MODEL;
		request.encryptedAuthToken = authToken;
		client.url = url;
		try {
			return client.send(request).result;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Error " + e.getMessage());
		}
		try {
			return client.send(request).result;
		} catch (Exception e) {
			// second attempt failed as well
		}
		return false;
	}

	public boolean checkDevice(String authToken){
		SoapClient client = new SoapClient();
		CheckDeviceRequest request = new CheckDeviceRequest();
		request.deviceName = Build.MODEL;
		request.authToken = authToken;
		client.url = url;
		try {
			return client.send(request).result;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Error " + e.getLocalizedMessage());
			return false;
		}
	}

	public RecordList getAuthorizedRecords(String authToken) {
		SoapClient client = new SoapClient();
		GetAuthorizedRecordsRequest request = new GetAuthorizedRecordsRequest();
		request.deviceName = Build.MODEL;
		request.authToken = authToken;
		client.url = url;
		try {
			return client.send(request).result;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "ArrayOfAuthorizedRecordForNativeApp " + e.getLocalizedMessage());
			return null;
		}
	}
	
	public int getNotificationCount(String authToken) {
		SoapClient client = new SoapClient();
		GetNotificationCountRequest request = new GetNotificationCountRequest();
		request.authToken = authToken;
		client.url = url;
		try {
			return client.send(request).result;
		} catch (Exception e) {
			try {
				return client.send(request).result;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
			Log.d(TAG, "PHRService Error on GetNotificationCount : " + e.getLocalizedMessage());
		}
		return -1;
	}

	public BelnovelRecordInfo getBelnovelToken(String authToken,String recordGuid)
	{
		SoapClient client = new SoapClient();
		BelnovelTokenRequest request = new BelnovelTokenRequest();
		request.deviceName = Build.MODEL;
		request.authToken = authToken;
		request.recordGuid = recordGuid;
		client.url = url;
		try {
            BelnovelTokenResponse result = client.send(request);
			return result.result;
		} catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error " + e.getMessage());
			try{
                BelnovelTokenResponse result = client.send(request);
				return result.result;
			}catch (Exception e2)
			{
				return new BelnovelRecordInfo();
			}
		}
	}
}
