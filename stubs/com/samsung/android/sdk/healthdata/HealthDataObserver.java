// Stand-in for the Samsung Health SDK's HealthDataObserver: told by the host (HealthPlatform) when data of the type
// it is registered for changes.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

/**
 * addObserver maps the observer to its data type in HealthPlatform; dispatchChange calls onChange
 * directly without a handler, else posts it.
 */
public abstract class HealthDataObserver {

    private final Handler handler;
    HealthDataStore store;

    public HealthDataObserver(Handler handler) {
        this.handler = handler;
    }

    public abstract void onChange(String dataTypeName);

    public static void addObserver(HealthDataStore store, String dataType, HealthDataObserver observer) {
        synchronized (HealthPlatform.class) {
            observer.store = store;
            HealthPlatform.observers.put(observer, dataType);
        }
    }

    public static void removeObserver(HealthDataStore store, HealthDataObserver observer) {
        synchronized (HealthPlatform.class) {
            HealthPlatform.observers.remove(observer);
        }
    }

    void dispatchChange(final String dataType) {
        if (handler == null) {
            onChange(dataType);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onChange(dataType);
                }
            });
        }
    }
}
