/*
 * Stand-in for Firebase's FirebaseMessagingService (served Firebase is androidx-based and needs Google's servers): a
 * plain service handed each push message and each new token. The system starts it with a MESSAGING_EVENT intent whose
 * extras are the message: its sender ("from"), its type ("message_type") and its data (the other extras).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    if (!key.equals("from") && !key.equals("message_type") && !key.startsWith("google.")) {
                        data.put(key, String.valueOf(extras.get(key)));
                    }
                }
            }
            onMessageReceived(new RemoteMessage(intent.getStringExtra("from"), intent.getStringExtra("message_type"), data));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
