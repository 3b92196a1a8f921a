// Stand-in for the Samsung Health SDK's HealthDataStore: the connection to the host program (HealthPlatform),
// answered on the main thread as the SDK does.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;

public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    private final ConnectionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
    }

    public static String getPlatformPackageName() {
        return "com.sec.android.app.shealth";
    }

    /**
     * The SDK binds to the Samsung Health app here; this stub only posts the outcome to the main
     * thread, failing with HealthPlatform.connectionError whenever that is set.
     */
    public void connectService() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                HealthConnectionErrorResult error = HealthPlatform.connectionError;
                if (error != null) {
                    listener.onConnectionFailed(error);
                } else {
                    listener.onConnected();
                }
            }
        });
    }

    public void disconnectService() {
        handler.removeCallbacksAndMessages(null);
        // the host forgets the observers of a closed connection
        synchronized (HealthPlatform.class) {
            Iterator<HealthDataObserver> observers = HealthPlatform.observers.keySet().iterator();
            while (observers.hasNext()) {
                if (observers.next().store == this) {
                    observers.remove();
                }
            }
        }
    }
}
