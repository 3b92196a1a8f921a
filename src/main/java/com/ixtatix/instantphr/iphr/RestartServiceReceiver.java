/*
 * Restarts FCMMessagingService on any received broadcast. On API 26 and later it first sets
 * AppFlags.foregroundStartPending, so the service's onCreate calls startForeground as
 * startForegroundService requires.
 */
package com.ixtatix.instantphr.iphr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.d("Test", "notification Test >= O");
            AppFlags.foregroundStartPending = true;
            context.startForegroundService(new Intent(context, FCMMessagingService.class));


        } else {
            Log.d("Test", "notification Test < O");
            context.startService(new Intent(context, FCMMessagingService.class));
        }
    }
}
