/*
 * Relays each refreshed Firebase registration token to in-process listeners by sending a local
 * broadcast with action tokenReceiver and a token extra.
 */
package com.ixtatix.instantphr.iphr;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDService  extends FirebaseInstanceIdService {
    private static final String TAG = FCMInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // getToken can return null while registration is still pending, so only a non-null token
        // is broadcast.
        if(refreshedToken != null) {

            Intent intent = new Intent("tokenReceiver");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            intent.putExtra("token", refreshedToken);
            manager.sendBroadcast(intent);

        }

    }

}
