/*
 * Checks the parsers in SHealthDataParsers.DATA_MAP that turn a health data row into a record. A
 * blood pressure row without a pulse gives no heart rate, and every mapped type builds the record
 * type that SHealthSubscription names for its read permission and is absent from IGNORE_TYPES.
 */
package com.belnovel.mobile.shealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.belnovel.mobile.record.Biometrics;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SHealthDataTest {

    /**
     * Every row gets an id and start time; the rest are read two at a time as name, value, so
     * pairs must come in that order.
     */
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
    public void aBloodPressureWithoutAPulseHasNoHeartRate() {
        Biometrics bp = (Biometrics) SHealthDataParsers.DATA_MAP.get(SHealthServiceTest.BP)
                .parse(data("systolic", "118", "diastolic", "76"));
        // The float 118 comes back as 118.0 with scale one, and BigDecimal equality checks scale
        // too.
        assertEquals(new BigDecimal("118.0"), bp.getSystolic());
        assertNull(bp.getRestingHeartrate());
    }

    @Test
    public void eachParsedTypeMakesTheRecordTypeItsSubscriptionNamesAndIsNotIgnored() {
        // Each parser runs on a row with only id and start time, so none may need a value field to
        // build its record.
        for (String type : SHealthDataParsers.DATA_MAP.keySet()) {
            HealthPermissionManager.PermissionKey key = new HealthPermissionManager.PermissionKey(type, HealthPermissionManager.PermissionType.READ);
            assertEquals(type, SHealthSubscription.recordTypeForPermissionKey(key),
                    SHealthDataParsers.DATA_MAP.get(type).parse(data()).getRecordType());
            assertFalse(type, SHealthDataParsers.IGNORE_TYPES.contains(type));
        }
    }
}
