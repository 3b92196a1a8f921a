package com.ixtatix.instantphr.iphr.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.model.MenuItem2;

/**
 * Obtains the push registration token, stores it and then opens the main screen
 * (or only closes, when started with "isCloseOnly").
 */


public class RegistrationTokenActivity extends FragmentActivity {
	
    public static final String TAG = RegistrationTokenActivity.class.toString();

	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private boolean closeOnly;

	/**
	 * Number of registration retries done so far
	 */
	private static int retryCount;

	/**
	 * This is the var to hold the registrationId
	 */
	private String regid;

	/**
	 * The number of retries
	 */
	private int maxRetries = 5;

	private Context appContext;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_token);
        
        Intent intent = getIntent();
        closeOnly = intent.getBooleanExtra("isCloseOnly",false);
        
        if(checkPlayServices()) 
        	registerDevice();
    }

    private void goToMain() {
		// Go to next screen
		Intent settingsActivity = new Intent(
				getApplicationContext(),
				MainActivity.class);
		finish();
		if(closeOnly == false)
				startActivity(settingsActivity);
	}
    
    // Check google play services
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        switch (status) {
            case ConnectionResult.SUCCESS:
                return true;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                break;
            default:
                return false;
        }
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0);
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // If no google service found, close application
                Toast.makeText(getApplicationContext(), "Google Play Service needs to installed. Please try again later", Toast.LENGTH_LONG).show();
                finish();
            }
        });
        errorDialog.show();
        return false;
    }

    // Register the device
	@SuppressWarnings("deprecation")
	private void registerDevice() {

		/**
		 * Gets the stored registration id, or requests and stores a new one
		 */

		// Get context
		appContext = getApplicationContext();

		// Get reg id
		regid = getStoredRegistrationId(getApplicationContext());
		// Check if we have any registration id
		if (regid == null && retryCount > maxRetries) {

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getApplicationContext().getResources().getString(com.belnovel.mobile.R.string.app_name));
			alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.title_check_network_connection));
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
					return;
				}
			});
			alertDialog.show();

			return;
		}

		if (regid.isEmpty()) {

			regid = FirebaseInstanceId.getInstance().getToken();
			if (regid != null && !regid.isEmpty()) {

				Log.d("RegisterActivity", "registerInBackground - regId: " + regid);
				String msg = "Device registered, registration ID=" + regid;
				Log.d(TAG, msg);

				// Save device code
				storeRegistrationId(this, regid);

				goToMain();
			} else {
				if (AppConfig.isNetworkConnected(this) == false) {
					// No Network
					Intent i = new Intent(this, NoNetworkActivity.class);
					startActivity(i);
				}

				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (AppConfig.isNetworkConnected(getApplicationContext()) == false) {
							// No Network
							Intent i = new Intent(RegistrationTokenActivity.this, NoNetworkActivity.class);
							startActivity(i);
						}

						retryCount += 1;

						regid = getStoredRegistrationId(getApplicationContext());

						// Check if we have any registration id
						String msg = "Device registered, registration ID="
								+ regid;
						Log.d(TAG, msg);

						if (!regid.isEmpty()) {

							// Save device code
							storeRegistrationId(getApplicationContext(), regid);
						} else {

							regid = FirebaseInstanceId.getInstance().getToken();

							// Save device code
							storeRegistrationId(getApplicationContext(), regid);
						}

						goToMain();
					}
				}, 5L);
			}

		} else {

			goToMain();
		}

	}

	/**
	 * 
	 * Gets the stored registration ID for the application, if there
	 * is one.
	 * <p>
	 * If result is empty, there is no usable registration yet.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID or the app version changed.
	 */
	private String getStoredRegistrationId(Context context) {
		final SharedPreferences prefs = getPreferences(context);
		// retrieve from my setting
		String regId = AppConfig.getRegId();
		if (regId == null || regId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return regId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			Log.d("RegisterActivity", "instantPHR - something went wrong: " + e);
			throw new RuntimeException(e);
		}
	}

	private void storeRegistrationId(Context context, String regId) {
		PhrDatabaseHelper db = PhrDatabaseHelper.getInstance(context);

		if (db.getMySetting("REGID").getTitle() != null) 
			db.deleteMySetting("REGID");

		// store the registration code in my setting

		MenuItem2 deviceReguistrationNo = new MenuItem2();
		deviceReguistrationNo.setTitle("REGID");
		deviceReguistrationNo.setSubtitle(regId);
		db.insertMySetting(deviceReguistrationNo);

		// close db
		db.close();

		AppConfig.initialize(getApplicationContext());

		final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.apply();
	}

}
