/*
 * Reacts to connectivity broadcasts by asking the session's API client to process its queue, but
 * only when a network is connected and a user is logged in. The static availability check can be
 * called on its own, and it turns every failure into false rather than throwing.
 */
package com.belnovel.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belnovel.util.DebugLog;

/**
 * NetworkStateReceiver
 * <p/>
 * This is a listener for changes to the networks' connectivity state
 */
public class NetworkStateReceiver extends BroadcastReceiver
{
    private static DebugLog log = new DebugLog(true);

    /**
     * Returns true only when an active network exists and reports itself connected. A null
     * context, a missing connectivity service, no active network or a NullPointerException while
     * querying all give false.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        boolean isAvailable = false;
        if (context == null)
            return false;
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
            {
                log.debug("Warning! You may never receive records due to the connectivity service being null!");
                return false;
            }

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
            {
                isAvailable = true;
            }
        }
        catch (NullPointerException e)
        {
            log.error("Unable to get connectivity information due to a null pointer exception!");
        }

        return isAvailable;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts without extras are dropped before any connectivity check runs.
        if (context == null || intent == null || intent.getExtras() == null)
            return;

        if (isNetworkAvailable(context))
        {
            // nothing to process until a user has logged in
            if (Session.getInstance()
                       .getUser() == null)
            {
                return;
            }

            Session.getInstance()
                   .getApiClient()
                   .processQueue();
        }
    }
}
