/*
 * Stand-in for Google Play services' availability check (Play services need a Google-signed app on the device): the
 * push stand-in (com.google.firebase in stubs/) is the device's service here, so it is always available; the error
 * dialog is a plain alert naming the code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
