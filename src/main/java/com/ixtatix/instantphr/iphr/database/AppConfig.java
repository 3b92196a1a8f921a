/*
 * Process-wide static configuration and session state. ensureInitialized loads stored settings
 * once: it copies the settings table into cacheMap, keeps a stable per-install mobile id, reads
 * the registration id and then deletes cache files older than seven days. Auth-token access
 * depends on the site configuration given to setAccountInfo, which must therefore be set before
 * getAuthToken or setAuthToken runs.
 */
package com.ixtatix.instantphr.iphr.database;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.ixtatix.instantphr.iphr.model.Contact;
import com.ixtatix.instantphr.iphr.model.MenuItem2;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AppConfig {

	



	private static final String logTag = "AppConfig";
	
	private static String authToken=null;

	private static  boolean online;

	private static  boolean initialized=false;

	private static NetworkState connectionState;

	private static boolean recovering;
	
	/**
	 * Setting titles mapped to subtitles, refilled from the database on each loadSettings.
	 */
	private static HashMap<String, String> cacheMap=new HashMap<String, String>();
	
	
	private static String mobileId;
	private static String regId;
	
	private static boolean forceUpdate;
	
	private static String currentPage;
	
	private static Contact instanceInfo;
	
	private static com.ixtatix.instantphr.soap.AppConfig accountInfo;
	
	private static boolean debugMode;

	private static boolean exiting, exitRequested, navigatingBack, resumeReady, autoLoginDone, offlineMode;
	
	public static void setInstanceInfo(Contact value) {instanceInfo=value;};
	
	public static Contact getInstanceInfo() {return instanceInfo;}
	
	public static void setAccountInfo(com.ixtatix.instantphr.soap.AppConfig value) {accountInfo=value;};
	
	public static com.ixtatix.instantphr.soap.AppConfig getAccountInfo() {return accountInfo;};
	


	/**
	 * Returns true whenever an active network exists, even one that is still only connecting; the
	 * two states are only logged.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);


		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean val = false;

		if (ni == null) {
			// There are no active networks.
			Log.d(logTag, "No network!");

			val = false;
		} else {
			Log.d(logTag,

			"Is Connected " + ni.isConnected() + " is connecting :" +
					ni.isConnectedOrConnecting());
			val = true;
		}

		return val;
	}

	/**
	 * Reads accountInfo without a null check, so it throws before setAccountInfo is called. It
	 * returns null while person-specific codes are turned off.
	 */
	public  static String getAuthToken() {
		if(accountInfo.isPersonSpecificCodeEnabled) return authToken; else return null;		
	}

	public  static void setAuthToken(String token) {

		// With person-specific codes off, any stored token is cleared instead of kept.
		if(accountInfo.isPersonSpecificCodeEnabled) authToken=token; else authToken=null;		
	}

	public static boolean isLoggedIn() {
		return accountInfo != null && accountInfo.isPersonSpecificCodeEnabled && authToken != null;

	}

	public static boolean matchesUrl(String url1, String url2)
	{
		try {

			URL one = new URL(url1.toLowerCase());
			URL two= new URL(one, url2.toLowerCase());

			return one.getPath().compareTo(two.getPath())==0;
		}
		catch (MalformedURLException e) {
			return false;  
		}


	}

	/** Whether uri is on the host of one of the given addresses (a null address matches none). */
	public static boolean matchesHost(Uri uri, String... urls)
	{
		if (uri == null || uri.getHost() == null) {
			return false;
		}
		for (String url : urls) {
			if (url != null && uri.getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isOnline() {
		return online;
	}

	public static void setOnline(boolean value) {
		online = value;
	}
	public  static void ensureInitialized(Context context) {
		// The flag is set only after initialize returns, so if loading throws, the next call tries
		// again.
		if(!initialized) {
			initialize(context); 
			initialized=true;
		}
	}
	public static void initialize(Context context)  {

		loadSettings(context);

	}

	private static void loadSettings(Context context)   { 


		PhrDatabaseHelper db = PhrDatabaseHelper.getInstance(context);
		Log.d(logTag, "Initialize");
		List<MenuItem2> settings = db.getMySettings();

		// Clearing first drops keys that are no longer in the table, so the map mirrors it
		// exactly.
		cacheMap.clear();

		for ( int i=0;i<settings.size();i++) {
			cacheMap.put(settings.get(i).getTitle(), settings.get(i).getSubtitle());;
			Log.d(logTag,"added key: " + settings.get(i).getTitle() + " value : " +  settings.get(i).getSubtitle());

		}
		
		mobileId= cacheMap.get("MOBILEID");
		
		// On the first run a random UUID is created and stored, so later runs read back the same
		// MOBILEID.
		if (mobileId == null ) {
			MenuItem2 item = new MenuItem2(); 
			item.setTitle("MOBILEID");
			mobileId = UUID.randomUUID().toString();;
			item.setSubtitle(mobileId);
			db.insertMySetting(item);
		
		}
		regId = cacheMap.get("REGID");
		
	Log.d(logTag,"MobileUD =" +  mobileId);

	
	
		pruneCache(context, 7);
	}
	
	public static String getMobileId() {
		// cacheMap is never null, so this returns mobileId, which stays null until settings are
		// loaded.
		if (cacheMap != null) {
			return mobileId;
		}
		else 
			return null;
		
		
	}
	
	public static String getRegId() {
		if (cacheMap != null) {
			return regId;
		}
		else 
			return null;
		
		
	}


	/**
	 * Works depth-first. A subdirectory's contents are pruned first, and the subdirectory itself
	 * is deleted if it is stale, which File.delete allows only once it is empty. Returns how many
	 * entries were deleted; an exception ends the scan of the current directory but keeps the
	 * count so far.
	 */
	static int pruneDirectory(File dir, int daysBeforeStale) {
		int filesDeleted = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) { filesDeleted += pruneDirectory(child, daysBeforeStale); }
					// The cutoff is now minus days times 86,400,000 ms, so 7 days is 604,800,000
					// ms. DAY_IN_MILLIS is a long, so the product stays in long.
					if (child.lastModified() < new Date().getTime() - daysBeforeStale * DateUtils.DAY_IN_MILLIS &&
							child.delete()) { filesDeleted++; }
				}
			} catch (Exception e) {
				Log.e(logTag, String.format("Failed to clean the cache, error %s", e.getMessage()));
			}
		}

		return filesDeleted;
	}

	public static void pruneCache(Context ctx, int daysBeforeStale) {
		Log.i(logTag, String.format( "Starting cache prune, deleting files older than %d days", daysBeforeStale));
		int filesDeleted = pruneDirectory(ctx.getCacheDir(), daysBeforeStale);
		Log.i(logTag, String.format("Cache pruning completed, %d files deleted", filesDeleted));
	}


	public static void setCurrentPage(String value)
	{
		currentPage = value;
		
	}

	public static NetworkState getConnectionState() {
		return connectionState;
	}

	public static void setConnectionState(NetworkState value) {
		connectionState = value;
	}

	public static boolean isRecovering() {
		return recovering;
	}

	public static void setRecovering(boolean value) {
		recovering=value;
		
	}

	public static boolean isForceUpdate() {
		return forceUpdate;
	}

	public static void setForceUpdate(boolean forceUpdate) {
		AppConfig.forceUpdate = forceUpdate;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	public static void setDebugMode(boolean debugMode) {
		AppConfig.debugMode = debugMode;
	}

	public static boolean isExiting() {return exiting;}

	public static void setExiting(boolean value) {exiting=value;}

	public static boolean isExitRequested() {return exitRequested;}

	public static void setExitRequested(boolean value) {exitRequested=value;}

	public static boolean isNavigatingBack() {return navigatingBack;}

	public static void setNavigatingBack(boolean value) {navigatingBack=value;}

	public static boolean isResumeReady() {return resumeReady;}

	public static void setResumeReady(boolean value) {resumeReady=value;}

	public static boolean isAutoLoginDone() {return autoLoginDone;}

	public static void setAutoLoginDone(boolean value) {autoLoginDone=value;}

	public static boolean isOfflineMode() {return offlineMode;}

	public static void setOfflineMode(boolean value) {offlineMode=value;}



}
