/*
 * Checks VitalSnapResult.toRecord, which turns recognised text lines and their per-line unit codes
 * into a typed record for a peripheral. A line that isn't a number leaves only its own field null,
 * and a glucose line read in another unit is converted on the way in.
 */
package com.belnovel.mobile.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Unit;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VitalSnapResultTest {
    @Before
    public void setUp() {
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Fills the public fields directly: units[i] belongs to results[i], and these tests pass -1
     * for lines whose unit they leave unset.
     */
    private static VitalSnapResult result(int[] units, String... lines) {
        VitalSnapResult result = new VitalSnapResult();
        result.results = lines;
        result.units = units;
        return result;
    }

    @Test
    public void anUnreadableLineLeavesItsFieldEmptyAndTheOthersTheirOwn() {
        // Peripheral 1 gives a Biometrics record whose three lines map to systolic, diastolic and
        // resting heart rate; "8?" doesn't parse.
        Biometrics record = (Biometrics) result(new int[]{-1, -1, -1}, "128", "8?", "66")
                .toRecord(OCRPeripheral.getPeripheralForID(1));

        assertEquals(new BigDecimal("128"), record.getSystolic());
        assertNull(record.getDiastolic());
        assertEquals(new BigDecimal("66"), record.getRestingHeartrate());
    }

    @Test
    public void aGlucoseLineReadInAnotherUnitIsKeptInMgPerDl() {
        Diabetes record = (Diabetes) result(new int[]{Unit.Glucose.KGL.ordinal(), -1, -1}, "0.00112", "", "")
                .toRecord(OCRPeripheral.getPeripheralForID(3));

        // The KGL reading 0.00112 is held as 112, a factor of 100000; compareTo ignores scale, so
        // 112.000 also passes.
        assertEquals(0, new BigDecimal("112").compareTo(record.getBloodGlucose()));
    }
}
