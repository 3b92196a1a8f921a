/*
 * Checks Unit conversions and the record setters and getters that store a reading in one unit and
 * convert on the way in and out: weight in kilograms, glucose in mg/dL, temperature in Celsius.
 * Most values are rounded before comparing, so these tests pin conversions to the digits shown
 * rather than to an exact scale.
 */
package com.belnovel.mobile.record;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitTest {
    /**
     * compareTo, not equals: BigDecimal equals also compares scale, so 37 and 37.00 would differ.
     */
    private static void assertValue(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void scaleUnitsConvertToKilogramsAndBack() {
        // 150 lb × 0.45359237 ≈ 68.04, rounded to 68.0.
        assertValue("68.0", Unit.Weight.Pounds.convert(new BigDecimal("150.0"), Unit.Weight.Kilograms)
                .setScale(1, RoundingMode.HALF_UP));
        // 10 stone is 140 lb, ≈ 63.50 kg.
        assertValue("63.5", Unit.Weight.Stones.convert(new BigDecimal("10"), Unit.Weight.Kilograms)
                .setScale(1, RoundingMode.HALF_UP));

        Weight weight = new Weight(null);
        weight.setWeightWithUnit(new BigDecimal("176.4"), Unit.Weight.Pounds);
        // 176.4 lb is about 80.01 kg, which rounds to 80.0 and converts back to 176.4.
        assertValue("80.0", weight.getWeight().setScale(1, RoundingMode.HALF_UP));
        assertValue("176.4", weight.getWeightWithUnit(Unit.Weight.Pounds).setScale(1, RoundingMode.HALF_UP));
    }

    @Test
    public void glucoseMeterUnitsAreHeldInMilligramsPerDecilitre() {
        Diabetes diabetes = new Diabetes(null);
        // The KGL value 0.00100 is stored as 100.
        diabetes.setBloodGlucoseWithUnit(new BigDecimal("0.00100"), Unit.Glucose.KGL);
        assertValue("100", diabetes.getBloodGlucose());

        diabetes.setBloodGlucoseWithUnit(new BigDecimal("0.0056"), Unit.Glucose.MOLL);
        // The MOLL value 0.0056 reads back as 100.9 in MGDL and as 0.0056 in MOLL, so the two
        // conversions undo each other to four places.
        assertValue("100.9", diabetes.getBloodGlucoseWithUnit(Unit.Glucose.MGDL).setScale(1, RoundingMode.HALF_UP));
        assertValue("0.0056", diabetes.getBloodGlucoseWithUnit(Unit.Glucose.MOLL).setScale(4, RoundingMode.HALF_UP));
    }

    @Test
    public void fahrenheitReadingsAreHeldInCelsius() {
        Biometrics biometrics = new Biometrics(null);
        biometrics.setTemperatureWithUnit(new BigDecimal("98.6"), Unit.Temperature.Fahrenheit);
        // (98.6 − 32) × 5/9 = 37 exactly, so neither direction needs rounding.
        assertValue("37", biometrics.getTemperature());
        assertValue("98.6", biometrics.getTemperatureWithUnit(Unit.Temperature.Fahrenheit));
    }
}
