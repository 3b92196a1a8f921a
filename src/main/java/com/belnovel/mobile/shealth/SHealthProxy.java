/*
 * Publishes Samsung Health errors and permission changes as local broadcasts. Its action and extra
 * key constants are what the app's receivers match on. notifyError puts the SHealthError under
 * ERROR_KEY, and notifyPermissionsChanged puts the granted and denied type arrays under their own
 * keys.
 */
package com.belnovel.mobile.shealth;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovel.mobile.BelnovelMobile;

/**
 * Tells the app, by local broadcasts, about errors and permission changes in the {@link SHealthService}.
 */
public class SHealthProxy {

    public static final String ACTION_ERROR = "com.belnovel.mobile.shealth.error";
    public static final String ACTION_PERMISSIONS_CHANGED = "com.belnovel.mobile.shealth.permissions_changed";
    public static final String ERROR_KEY = "error";
    public static final String GRANTED_KEY = "granted";
    public static final String DENIED_KEY = "denied";

    static void notifyError(SHealthError error) {
        Intent intent = new Intent(ACTION_ERROR);
        // The enum travels as a Serializable extra, so receivers read it back with
        // getSerializableExtra and a cast.
        intent.putExtra(ERROR_KEY, error);
        sendLocalBroadcast(intent);
    }

    static void notifyPermissionsChanged(String[] granted, String[] denied) {
        Intent intent = new Intent(ACTION_PERMISSIONS_CHANGED);
        intent.putExtra(GRANTED_KEY, granted);
        intent.putExtra(DENIED_KEY, denied);
        sendLocalBroadcast(intent);
    }

    private static void sendLocalBroadcast(Intent intent) {
        Context context = BelnovelMobile.getApplicationContext();
        // Without an application context, the broadcast is dropped instead of failing.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
