/*
 * Maps Samsung Health data type names to parsers, each of which builds one Record from one
 * HealthData row. DATA_MAP holds the types that become Biometrics, Diabetes or Weight records.
 * IGNORE_TYPES lists types that are accepted but produce nothing; SHealthHistoryManager checks
 * both to choose between parsing, skipping and reporting an invalid type. Each parser starts from
 * init, which sets the activity id and time, then copies the properties it knows through value,
 * which turns a float of 0 into null.
 */
package com.belnovel.mobile.shealth;

import com.samsung.android.sdk.healthdata.HealthData;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns Samsung Health data into {@link Record}s, by data type.
 */
class SHealthDataParsers {

    /**
     * The shown parsers hold no state: each parse call reads a single row and returns a new
     * record.
     */
    interface Parser {
        Record parse(HealthData data);
    }

    /** Parsers of the data types that are turned into records */
    static final Map<String, Parser> DATA_MAP;

    /** Supported data types that have no record */
    static final Set<String> IGNORE_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SHealthSubscription.DAILY_STEP_COUNT,
            "com.samsung.health.step_count",
            "com.samsung.health.exercise",
            "com.samsung.health.sleep",
            "com.samsung.health.sleep_stage",
            "com.samsung.health.food_info",
            "com.samsung.health.food_intake",
            "com.samsung.health.water_intake",
            "com.samsung.health.caffeine_intake",
            "com.samsung.health.hba1c",
            "com.samsung.health.uv_exposure")));

    static {
        // The types are filled into a local map, then wrapped unmodifiable, so no caller can add
        // or remove types after class initialisation.
        Map<String, Parser> map = new HashMap<>();
        map.put("com.samsung.health.blood_pressure", new Parser() {
            @Override
            public Record parse(HealthData data) {
                // Records here get a null peripheral, so their source name and peripheral id stay
                // unset, and init supplies the id and time instead.
                Biometrics biometrics = init(new Biometrics(null), data);
                biometrics.setSystolic(value(data, "systolic"));
                biometrics.setDiastolic(value(data, "diastolic"));
                // The blood pressure pulse goes into restingHeartrate, the same field that the
                // heart rate and oxygen saturation parsers fill.
                biometrics.setMeanArterialPressure(value(data, "mean"));
                biometrics.setRestingHeartrate(value(data, "pulse"));
                return biometrics;
            }
        });
        map.put("com.samsung.health.heart_rate", new Parser() {
            @Override
            public Record parse(HealthData data) {
                Biometrics biometrics = init(new Biometrics(null), data);
                biometrics.setRestingHeartrate(value(data, "heart_rate"));
                return biometrics;
            }
        });
        map.put("com.samsung.health.oxygen_saturation", new Parser() {
            @Override
            public Record parse(HealthData data) {
                Biometrics biometrics = init(new Biometrics(null), data);
                biometrics.setSpo2(value(data, "spo2"));
                biometrics.setRestingHeartrate(value(data, "heart_rate"));
                return biometrics;
            }
        });
        map.put("com.samsung.health.body_temperature", new Parser() {
            @Override
            public Record parse(HealthData data) {
                Biometrics biometrics = init(new Biometrics(null), data);
                biometrics.setTemperature(value(data, "temperature"));
                return biometrics;
            }
        });
        map.put("com.samsung.health.blood_glucose", new Parser() {
            @Override
            public Record parse(HealthData data) {
                Diabetes diabetes = init(new Diabetes(null), data);
                // Samsung Health keeps glucose in mmol/L
                BigDecimal glucose = value(data, "glucose");
                // movePointLeft(3) turns millimoles into moles. For example, 5.5 mmol/L becomes
                // 0.0055 mol/L, which the MOLL conversion stores as 0.0055 × 18015.6 = 99.0858
                // mg/dL. A null glucose stays null.
                diabetes.setBloodGlucoseWithUnit(glucose == null ? null : glucose.movePointLeft(3), Unit.Glucose.MOLL);
                return diabetes;
            }
        });
        map.put("com.samsung.health.weight", new Parser() {
            @Override
            public Record parse(HealthData data) {
                Weight weight = init(new Weight(null), data);
                // Samsung Health keeps weight in kilograms
                weight.setWeight(value(data, "weight"));
                return weight;
            }
        });
        DATA_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Sets the fields every record takes from Samsung Health data: its id and its time.
     */
    static <T extends Record> T init(T record, HealthData data) {
        // The row's datauuid becomes the activity id. Whenever it is not null,
        // Record.getActivityID returns it instead of building one from the source name and time.
        record.setActivityID(data.getString("datauuid"));
        // start_time is read as epoch milliseconds. setTimestamp also derives the UTC offset from
        // the device's default time zone at that instant.
        record.setTimestamp(new Date(data.getLong("start_time")));
        return record;
    }

    /**
     * @return the value of a property, or null where the data has none
     */
    static BigDecimal value(HealthData data, String property) {
        // getFloat yields a primitive, so an absent or zero property cannot be told apart here.
        float value = data.getFloat(property);
        // A reading of exactly 0 becomes null. Float.toString gives the shortest decimal that maps
        // back to the same float, so 36.6f becomes 36.6 instead of the longer exact binary value.
        return value == 0 ? null : new BigDecimal(Float.toString(value));
    }
}
