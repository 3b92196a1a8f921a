/*
 * Reads the Samsung Health rows of a data type updated after a given time, parses each into a
 * Record and submits the batch through the Session. fetchHistory does a full read of each
 * permitted type on the executor, starting from time 0. The observer factory calls fetch with its
 * own last update time and keeps the returned value for its next call. fetch blocks on await, and
 * both callers run it on the executor.
 */
package com.belnovel.mobile.shealth;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Reads Samsung Health data of the subscribed types, turns it into {@link Record}s with the {@link SHealthDataParsers}
 * and submits them through the {@link Session}.
 */
class SHealthHistoryManager {

    private final HealthDataResolver resolver;
    private final ExecutorService executor;

    SHealthHistoryManager(HealthDataStore store, ExecutorService executor) {
        this.resolver = new HealthDataResolver(store, null);
        this.executor = executor;
    }

    /**
     * Fetches all the stored data of each given type the app may read.
     */
    void fetchHistory(final Set<String> dataTypes, final Map<HealthPermissionManager.PermissionKey, Boolean> permissions) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (String type : dataTypes) {
                    // Only types whose READ key maps to TRUE are read. A missing key or FALSE
                    // skips the type without any report.
                    if (Boolean.TRUE.equals(permissions.get(new HealthPermissionManager.PermissionKey(type, HealthPermissionManager.PermissionType.READ)))) {
                        // Starting from 0 reads every stored row, since the filter keeps only rows
                        // whose update_time is greater.
                        fetch(type, 0);
                    }
                }
            }
        });
    }

    /**
     * Submits the data of a type updated after the given time.
     *
     * @return the latest update time seen
     */
    long fetch(String dataType, long updatedAfter) {
        SHealthDataParsers.Parser parser = SHealthDataParsers.DATA_MAP.get(dataType);
        if (parser == null) {
            // A type with no parser is reported as INVALID_DATA_TYPE unless IGNORE_TYPES lists it.
            // Either way the given time comes back unchanged, so the caller's mark does not move.
            if (!SHealthDataParsers.IGNORE_TYPES.contains(dataType)) {
                SHealthProxy.notifyError(SHealthError.INVALID_DATA_TYPE);
            }
            return updatedAfter;
        }
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType(dataType)
                .setFilter(HealthDataResolver.Filter.greaterThan("update_time", updatedAfter))
                .build();
        // await blocks the calling thread until the read finishes.
        HealthDataResolver.ReadResult result = resolver.read(request).await();
        List<Record> records = new ArrayList<>();
        long latest = updatedAfter;
        try {
            for (HealthData data : result) {
                records.add(parser.parse(data));
                // Tracks the newest update_time seen. For example, rows updated at 100 and 250
                // after a mark of 50 return 250, so the next call skips both.
                latest = Math.max(latest, data.getLong("update_time"));
            }
        } finally {
            // The result is closed even if a parser throws; then the exception propagates and
            // nothing from the batch is submitted.
            result.close();
        }
        // An empty read logs and submits nothing.
        if (!records.isEmpty()) {
            SHealthService.Log.info("SHealth submitting " + records.size() + " records of " + dataType);
            Session.getInstance().submitRecords(records);
        }
        return latest;
    }
}
