package com.belnovel.mobile.shealth;

import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.util.concurrent.ExecutorService;

/**
 * Makes the observers that submit the new Samsung Health data of a subscribed type.
 */
class SHealthDataObserverFactory {

    static HealthDataObserver make(HealthDataStore store, final ExecutorService executor, final String dataType) {
        final SHealthHistoryManager historyManager = new SHealthHistoryManager(store, executor);
        return new HealthDataObserver(null) {
            // data updated after this time is new
            long lastUpdate = System.currentTimeMillis();

            @Override
            public void onChange(String dataTypeName) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        lastUpdate = historyManager.fetch(dataType, lastUpdate);
                    }
                });
            }
        };
    }
}
