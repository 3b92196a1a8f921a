/*
 * Translates health data type strings into READ permission keys and record categories. Static
 * helpers map a subscription set or record type to an array of keys and map a key back to a
 * Record.RecordType. The supported-type helpers merge the parser tables and filter them against
 * the types declared in the app manifest meta-data. Instances wrap one array of keys, built from
 * keys or from type strings, and expose it as keys or as type strings.
 */
package com.belnovel.mobile.shealth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.belnovel.mobile.record.Record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Utilities for obtaining collections of {@link HealthPermissionManager.PermissionKey} based on supported subscription types and record types.
 */
public class SHealthSubscription implements Serializable {

    /**
     * Daily step trend type, shared by the ROUTINE mappings, the reverse lookup and the ROUTINE
     * historical set.
     */
    public static final String DAILY_STEP_COUNT = "com.samsung.shealth.step_daily_trend";

    /**
     * Both constructors replace this initial empty array.
     */
    HealthPermissionManager.PermissionKey[] permissionKeys = new HealthPermissionManager.PermissionKey[]{};

    /**
     * Named groups of data types; permissionKeysForSubscriptionSet gives each one its keys.
     */
    public enum SHealthSubscriptionSet {
        ROUTINE,
        DIABETES,
        WEIGHT,
        FITNESS,
        SLEEP,
        NUTRITION,
        BLOOD_PRESSURE
    }

    /**
     * Each constant carries the data types fetched as history for it: ROUTINE the daily step
     * trend, FITNESS exercise.
     */
    public enum SHealthHistoricalSet {
        ROUTINE(SHealthSubscription.DAILY_STEP_COUNT),
        FITNESS("com.samsung.health.exercise");

        /**
         * The field initializer for dataTypes runs before this constructor body, so the set
         * already exists when the types are added.
         */
        private SHealthHistoricalSet(String... types) {
            dataTypes.addAll(Arrays.asList(types));
        }

        final Set<String> dataTypes = new HashSet<>();

        /**
         * Returns the enum's own set, not a copy, so a change made by one caller is seen by every
         * later caller.
         */
        public Set<String> getDataTypes() {
            return dataTypes;
        }
    }

    /**
     * Keeps the given array itself; later changes to that array show through permissionKeys().
     */
    public SHealthSubscription(HealthPermissionManager.PermissionKey... keys) {
        this.permissionKeys = keys;
    }

    /**
     * Each string becomes a READ key, in the order given.
     */
    public SHealthSubscription(String... types) {
        permissionKeys = getPermissionKeysFromStrings(types);
    }

    /**
     * @return all shealth data types supported by this SDK
     */
    public static Set<String> getSupportedSHealthDataTypes() {
        // Union of types with a parser and types that are deliberately ignored; both count as
        // supported.
        Set<String> supportedTypes = new HashSet<>();
        supportedTypes.addAll(SHealthDataParsers.DATA_MAP.keySet());
        supportedTypes.addAll(SHealthDataParsers.IGNORE_TYPES);
        return supportedTypes;
    }

    /**
     * @param context application context
     * @return the supported shealth data types that are also declared in the app's manifest
     */
    public static Set<String> getSupportedSHealthDataTypes(Context context) {
        Set<String> supportedTypes = getSupportedSHealthDataTypes();
        try {
            // collect the data types declared in the host app's manifest
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String declared = info.metaData.getString("com.samsung.android.health.permission.read");
            if (declared != null) {
                // Declared types are separated by semicolons and not trimmed. For example,
                // supported {weight, sleep, exercise} with
                // "com.samsung.health.weight;com.samsung.health.sleep" declared gives {weight,
                // sleep}.
                String[] permissions = declared.split(";");
                Set<String> ok = new HashSet<>();
                ok.addAll(Arrays.asList(permissions));
                Set<String> validated = new HashSet<>();
                for (String type : supportedTypes) {
                    if (ok.contains(type)) {
                        validated.add(type);
                    }
                }
                return validated;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the meta-data key is absent or reading it failed.
        return supportedTypes;
    }

    /**
     * Returns an array of {@link HealthPermissionManager.PermissionKey} corresponding to a given {@link com.belnovel.mobile.record.Record.RecordType}.
     */
    @Deprecated
    public static HealthPermissionManager.PermissionKey[] permissionKeysForRecordType(Record.RecordType type) {
        // Groups every known type by record type; returns null for record types outside the
        // switch.
        switch (type) {
            case Biometrics:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.blood_pressure", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.body_temperature", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.oxygen_saturation", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.uv_exposure", HealthPermissionManager.PermissionType.READ)
                };
            case Diabetes:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.hba1c", HealthPermissionManager.PermissionType.READ)
                };
            case Weight:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.weight", HealthPermissionManager.PermissionType.READ)
                };
            case Routine:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey(DAILY_STEP_COUNT, HealthPermissionManager.PermissionType.READ),
                };
            case Nutrition:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.food_info", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.food_intake", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.water_intake", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.caffeine_intake", HealthPermissionManager.PermissionType.READ)
                };
            case Sleep:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.sleep", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.sleep_stage", HealthPermissionManager.PermissionType.READ)
                };
            case Fitness:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ)
                };
        }
        return null;
    }

    /**
     * Inverse of the record-type mapping, plus step_count, which also maps to Routine. Any other
     * type string returns null.
     */
    public static Record.RecordType recordTypeForPermissionKey(HealthPermissionManager.PermissionKey key) {
        switch (key.getDataType()) {
            case DAILY_STEP_COUNT:
            case "com.samsung.health.step_count":
                return Record.RecordType.Routine;
            case "com.samsung.health.weight":
                return Record.RecordType.Weight;
            case "com.samsung.health.sleep":
            case "com.samsung.health.sleep_stage":
                return Record.RecordType.Sleep;
            case "com.samsung.health.food_info":
            case "com.samsung.health.food_intake":
            case "com.samsung.health.caffeine_intake":
            case "com.samsung.health.water_intake":
                return Record.RecordType.Nutrition;
            case "com.samsung.health.exercise":
                return Record.RecordType.Fitness;
            case "com.samsung.health.blood_glucose":
            case "com.samsung.health.hba1c":
                return Record.RecordType.Diabetes;
            case "com.samsung.health.blood_pressure":
            case "com.samsung.health.uv_exposure":
            case "com.samsung.health.oxygen_saturation":
            case "com.samsung.health.heart_rate":
            case "com.samsung.health.body_temperature":
                return Record.RecordType.Biometrics;
        }
        return null;
    }

    /**
     * A narrower grouping than by record type: DIABETES has only blood glucose, and blood pressure
     * is its own set. Returns null for a set outside the switch.
     */
    public static HealthPermissionManager.PermissionKey[] permissionKeysForSubscriptionSet(SHealthSubscriptionSet set) {
        switch (set) {
            case ROUTINE:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey(DAILY_STEP_COUNT, HealthPermissionManager.PermissionType.READ),
                };
            case DIABETES:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose", HealthPermissionManager.PermissionType.READ),
                };
            case WEIGHT:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.weight", HealthPermissionManager.PermissionType.READ),
                };
            case FITNESS:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ),
                };
            case SLEEP:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.sleep", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.sleep_stage", HealthPermissionManager.PermissionType.READ)
                };
            case NUTRITION:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.food_info", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.food_intake", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.water_intake", HealthPermissionManager.PermissionType.READ),
                        new HealthPermissionManager.PermissionKey("com.samsung.health.caffeine_intake", HealthPermissionManager.PermissionType.READ)
                };
            case BLOOD_PRESSURE:
                return new HealthPermissionManager.PermissionKey[]{
                        new HealthPermissionManager.PermissionKey("com.samsung.health.blood_pressure", HealthPermissionManager.PermissionType.READ)
                };
        }
        return null;
    }

    /**
     * A null key array gives an empty result rather than null.
     */
    public static String[] permissionStringsForSubscriptionSet(SHealthSubscriptionSet set) {
        ArrayList<String> permissions = new ArrayList<>();
        HealthPermissionManager.PermissionKey[] keys = permissionKeysForSubscriptionSet(set);
        if (keys != null) {
            for (HealthPermissionManager.PermissionKey key : keys) {
                permissions.add(key.getDataType());
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    public HealthPermissionManager.PermissionKey[] permissionKeys() {
        return permissionKeys;
    }

    /**
     * Keeps the order of the key array.
     */
    public String[] permissionKeyStrings() {
        ArrayList<String> keys = new ArrayList<>();
        for (HealthPermissionManager.PermissionKey key : permissionKeys) {
            keys.add(key.getDataType());
        }
        return keys.toArray(new String[0]);
    }

    /**
     * The empty typed array only supplies the element type; toArray allocates a correctly sized
     * array.
     */
    private HealthPermissionManager.PermissionKey[] getPermissionKeysFromStrings(String... types) {
        ArrayList<HealthPermissionManager.PermissionKey> keys = new ArrayList<>();
        HealthPermissionManager.PermissionKey[] arr = new HealthPermissionManager.PermissionKey[]{};
        for (String type : types) {
            keys.add(new HealthPermissionManager.PermissionKey(type, HealthPermissionManager.PermissionType.READ));
        }
        return keys.toArray(arr);
    }

}
