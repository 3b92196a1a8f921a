// Stand-in for the Samsung Health SDK's HealthPermissionManager: read permissions per data type, kept by the host
// (HealthPlatform); a request is answered as the person chooses (HealthPlatform.refused).
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HealthPermissionManager {

    /**
     * The SDK also has WRITE; this stub has READ only.
     */
    public enum PermissionType {
        READ
    }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        public String getDataType() {
            return dataType;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PermissionKey && ((PermissionKey) o).dataType.equals(dataType)
                    && ((PermissionKey) o).permissionType == permissionType;
        }

        @Override
        public int hashCode() {
            return dataType.hashCode() * 31 + permissionType.hashCode();
        }
    }

    public static class PermissionResult {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }

    public HealthPermissionManager(HealthDataStore store) {
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        Map<PermissionKey, Boolean> acquired = new HashMap<>();
        synchronized (HealthPlatform.class) {
            for (PermissionKey key : keys) {
                acquired.put(key, HealthPlatform.granted.contains(key.getDataType()));
            }
        }
        return acquired;
    }

    /**
     * Samsung Health asks the person on its own screen; this stub shows nothing and at once grants
     * each type not in HealthPlatform.refused, ignoring the activity.
     */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        synchronized (HealthPlatform.class) {
            for (PermissionKey key : keys) {
                if (!HealthPlatform.refused.contains(key.getDataType())) {
                    HealthPlatform.granted.add(key.getDataType());
                }
            }
        }
        return new HealthResultHolder<>(new PermissionResult(isPermissionAcquired(keys)));
    }
}
