/*
 * Forwards every received intent to GRHSensorService by setting that component on the same intent
 * and starting it through startWakefulService, which holds a wake lock while the service starts.
 */
package com.ixtatix.instantphr.iphr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.ixtatix.instantphr.GRHSensorService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private static String TAG = GcmBroadcastReceiver.class.getCanonicalName();
    private final Handler handler = new Handler();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, intent.toString());
        try {
            // Explicitly specify that GRHSensorService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GRHSensorService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));

        } catch (Exception e) {
            // Any failure to start the service is logged and swallowed, so the broadcast finishes
            // without GRHSensorService being started.
            Log.d(TAG, "crash " + e.getLocalizedMessage());
        }

    }
}
