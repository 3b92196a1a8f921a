// Stand-in for the Samsung Health host program (not available on any machine here): holds the data, the granted
// read permissions and the registered observers of a run. A run puts readings in with insert(); the SDK stand-in
// classes of this package read from it.
package com.samsung.android.sdk.healthdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class HealthPlatform {

    static final Map<String, List<HealthData>> data = new HashMap<>();
    static final Set<String> granted = new HashSet<>();
    static final Map<HealthDataObserver, String> observers = new HashMap<>();

    /** Data types the person refuses when the app asks for their permission. */
    public static final Set<String> refused = new HashSet<>();
    /** When set, connecting fails with this result. */
    public static HealthConnectionErrorResult connectionError;

    private HealthPlatform() {
    }

    /** Stores a reading of the given data type, as the host does when a person enters one, and tells its observers. */
    public static void insert(String dataType, HealthData reading) {
        List<HealthDataObserver> told = new ArrayList<>();
        synchronized (HealthPlatform.class) {
            if (reading.getString("datauuid") == null) {
                reading.putString("datauuid", UUID.randomUUID().toString());
            }
            reading.putLong("update_time", System.currentTimeMillis());
            List<HealthData> list = data.get(dataType);
            if (list == null) {
                list = new ArrayList<>();
                data.put(dataType, list);
            }
            list.add(reading);
            for (Map.Entry<HealthDataObserver, String> entry : observers.entrySet()) {
                if (entry.getValue().equals(dataType)) {
                    told.add(entry.getKey());
                }
            }
        }
        for (HealthDataObserver observer : told) {
            observer.dispatchChange(dataType);
        }
    }

    public static synchronized void reset() {
        data.clear();
        granted.clear();
        observers.clear();
        refused.clear();
        connectionError = null;
    }
}
