/*
 * Static helpers: an absolute time gap in whole seconds, and a Google Play services check that
 * offers the user a repair dialog when the services can be fixed.
 */
package com.ixtatix.instantphr.iphr.database;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class ConnectivityUtils {
	  /**
	   * Argument order does not matter, and the millisecond gap is truncated, so
	   * secondsBetween(5000, 1500) is 3.
	   */
	  public static long secondsBetween(long a, long b){
	        if (a>=b){
	            return((a-b)/1000);
	        } else {
	            return((b-a)/1000);
	        }
	    }

	  /**
	   * Returns true only on SUCCESS. Every other result returns false, even while the repair
	   * dialog is still open, so a caller must not go on after false.
	   */
	  public static boolean checkPlayServices(final Activity activity) {
          final int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
          switch (googlePlayServicesCheck) {
              case ConnectionResult.SUCCESS:
                  return true;
              case ConnectionResult.SERVICE_DISABLED:
              case ConnectionResult.SERVICE_INVALID:
              case ConnectionResult.SERVICE_MISSING:
              case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                  Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesCheck, activity, 0);
                  // Cancelling the dialog shows a toast and finishes the activity.
                  dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                      @Override
                      public void onCancel(DialogInterface dialog) {
                       Toast.makeText(activity.getApplicationContext(),"Google Play Service needs to installed. Please try again later", Toast.LENGTH_LONG).show();
                          activity.finish();
                      }
                  });
                  dialog.show();
                  break;
              case ConnectionResult.RESOLUTION_REQUIRED:
                  break;

              case ConnectionResult.SIGN_IN_REQUIRED:
                  break;
          }
          return false;
      }
}
