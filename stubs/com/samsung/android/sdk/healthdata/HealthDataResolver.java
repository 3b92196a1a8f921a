// Stand-in for the Samsung Health SDK's HealthDataResolver: reads the host's (HealthPlatform) stored data of a type,
// those whose property is greater than a filter's value.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HealthDataResolver {

    public static class Filter {
        final String property;
        final long value;

        private Filter(String property, long value) {
            this.property = property;
            this.value = value;
        }

        public static Filter greaterThan(String property, Long value) {
            return new Filter(property, value);
        }
    }

    public static class ReadRequest {
        final String dataType;
        final Filter filter;

        ReadRequest(String dataType, Filter filter) {
            this.dataType = dataType;
            this.filter = filter;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(dataType, filter);
            }
        }
    }

    public static class ReadResult implements Iterable<HealthData> {
        private final List<HealthData> data;

        ReadResult(List<HealthData> data) {
            this.data = data;
        }

        @Override
        public Iterator<HealthData> iterator() {
            return data.iterator();
        }

        public void close() {
            data.clear();
        }
    }

    /**
     * The store and handler are ignored: this stub answers each read at once from HealthPlatform,
     * where the SDK queries Samsung Health asynchronously.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        List<HealthData> matches = new ArrayList<>();
        synchronized (HealthPlatform.class) {
            List<HealthData> stored = HealthPlatform.data.get(request.dataType);
            if (stored != null) {
                for (HealthData reading : stored) {
                    // A reading missing the property reads as 0 here, so it passes only a negative
                    // bound.
                    if (request.filter == null || reading.getLong(request.filter.property) > request.filter.value) {
                        matches.add(reading);
                    }
                }
            }
        }
        return new HealthResultHolder<>(new ReadResult(matches));
    }
}
