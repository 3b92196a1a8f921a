package com.belnovel.mobile.shealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;


import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Weight;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SHealthDataTest {

    private static HealthData data(String... pairs) {
        HealthData data = new HealthData();
        data.putString("datauuid", "uuid-1");
        data.putLong("start_time", 1500000000000L);
        for (int i = 0; i < pairs.length; i += 2) {
            data.putFloat(pairs[i], Float.parseFloat(pairs[i + 1]));
        }
        return data;
    }

    @Test
    public void parsersPutSamsungHealthValuesIntoTheRecordsUnits() {
        Biometrics bp = (Biometrics) SHealthDataParsers.DATA_MAP.get(SHealthServiceTest.BP)
                .parse(data("systolic", "118", "diastolic", "76"));
        assertEquals(new BigDecimal("118.0"), bp.getSystolic());
        assertEquals(new BigDecimal("76.0"), bp.getDiastolic());
        // a reading without a pulse has no heart rate rather than 0
        assertNull(bp.getRestingHeartrate());
        assertEquals("uuid-1", bp.getActivityID());
        assertEquals(1500000000000L, bp.getTimestamp().getTime());

        // mmol/L into the record's mg/dL
        Diabetes glucose = (Diabetes) SHealthDataParsers.DATA_MAP.get(SHealthServiceTest.GLUCOSE).parse(data("glucose", "7"));
        assertEquals(126.109, glucose.getBloodGlucose().doubleValue(), 0.001);

        Weight weight = (Weight) SHealthDataParsers.DATA_MAP.get(SHealthServiceTest.WEIGHT).parse(data("weight", "64.3"));
        assertEquals(new BigDecimal("64.3"), weight.getWeight());

        Biometrics temperature = (Biometrics) SHealthDataParsers.DATA_MAP.get("com.samsung.health.body_temperature")
                .parse(data("temperature", "36.6"));
        assertEquals(new BigDecimal("36.6"), temperature.getTemperature());
    }

    @Test
    public void eachParsedTypeMakesTheRecordTypeItsSubscriptionNamesAndIsNotIgnored() {
        for (String type : SHealthDataParsers.DATA_MAP.keySet()) {
            HealthPermissionManager.PermissionKey key = new HealthPermissionManager.PermissionKey(type, HealthPermissionManager.PermissionType.READ);
            assertEquals(type, SHealthSubscription.recordTypeForPermissionKey(key),
                    SHealthDataParsers.DATA_MAP.get(type).parse(data()).getRecordType());
            assertFalse(type, SHealthDataParsers.IGNORE_TYPES.contains(type));
        }
    }

    @Test
    public void subscriptionStoreAddsAndRemovesTypesAndKeepsTheRest() {
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        SHealthSharedPrefsManager.removeSHealthSubscriptions(SHealthSharedPrefsManager.getSHealthSubscriptions());
        SHealthSharedPrefsManager.addSHealthSubscriptions(new HashSet<>(Arrays.asList("a", "b")));
        SHealthSharedPrefsManager.addSHealthSubscriptions(Collections.singleton("c"));
        SHealthSharedPrefsManager.removeSHealthSubscriptions(new HashSet<>(Arrays.asList("b", "d")));

        assertEquals(new HashSet<>(Arrays.asList("a", "c")), SHealthSharedPrefsManager.getSHealthSubscriptions());
    }
}
