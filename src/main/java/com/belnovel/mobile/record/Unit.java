/*
 * Defines the weight, glucose and temperature units the records use. Each constant carries its
 * display symbol and what it takes to reach a base unit. Weight and Glucose are linear: convert
 * multiplies by the source unit's size in kilograms or mg/dL and divides by the target's.
 * Temperature also has an offset, so convert first brings the value to Celsius and then on to the
 * target. Each convert returns null for null, and returns the input itself when source and target
 * match.
 */
package com.belnovel.mobile.record;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Unit
 * <p/>
 * Units of the measured values, with conversions between them. The ordinal order of each enum is read by native code:
 * do not reorder.
 */
public class Unit
{
    /**
     * Converted results are rounded to six significant digits, half up. For example, 10 lb is
     * 4.5359237 kg, which is returned as 4.53592.
     */
    private static final MathContext PRECISION = new MathContext(6, RoundingMode.HALF_UP);

    public enum Weight
    {
        Kilograms("kg", new BigDecimal("1")),
        Pounds("lb", new BigDecimal("0.45359237")),
        Stones("st", new BigDecimal("6.35029318"));

        private final String symbol;
        private final BigDecimal kilograms;

        Weight(String symbol, BigDecimal kilograms)
        {
            this.symbol = symbol;
            this.kilograms = kilograms;
        }

        /**
         * @return the value, given in this unit, in the target unit
         */
        public BigDecimal convert(BigDecimal value, Weight target)
        {
            // The same-unit shortcut returns the value unrounded, so it may keep more than six
            // digits.
            if (value == null || target == this)
                return value;

            // For example, 2 stones to pounds is 2 × 6.35029318 = 12.70058636 kg. Divided by
            // 0.45359237, that gives exactly 28.
            return value.multiply(kilograms)
                        .divide(target.kilograms, PRECISION);
        }

        @Override
        public String toString()
        {
            return symbol;
        }
    }

    public enum Glucose
    {
        MGDL("mg/dL", new BigDecimal("1")),
        MOLL("mol/L", new BigDecimal("18015.6")),
        KGL("kg/L", new BigDecimal("100000"));

        private final String symbol;
        private final BigDecimal milligramsPerDecilitre;

        Glucose(String symbol, BigDecimal milligramsPerDecilitre)
        {
            this.symbol = symbol;
            this.milligramsPerDecilitre = milligramsPerDecilitre;
        }

        /**
         * @return the value, given in this unit, in the target unit
         */
        public BigDecimal convert(BigDecimal value, Glucose target)
        {
            if (value == null || target == this)
                return value;

            // For example, 0.0055 mol/L times 18015.6, divided by the mg/dL factor of 1, gives
            // 99.0858 mg/dL.
            return value.multiply(milligramsPerDecilitre)
                        .divide(target.milligramsPerDecilitre, PRECISION);
        }

        @Override
        public String toString()
        {
            return symbol;
        }
    }

    public enum Temperature
    {
        Celsius("\u00B0C", new BigDecimal("1"), BigDecimal.ZERO),
        Fahrenheit("\u00B0F", new BigDecimal("1.8"), new BigDecimal("32"));

        private final String symbol;
        private final BigDecimal scale;
        private final BigDecimal offset;

        Temperature(String symbol, BigDecimal scale, BigDecimal offset)
        {
            this.symbol = symbol;
            this.scale = scale;
            this.offset = offset;
        }

        /**
         * @return the value, given in this unit, in the target unit
         */
        public BigDecimal convert(BigDecimal value, Temperature target)
        {
            if (value == null || target == this)
                return value;

            // Undoes the source offset and scale to reach Celsius. This step keeps 16 digits, so
            // only the final step rounds. For example, 98.6 °F gives (98.6 − 32) / 1.8 = 37.
            BigDecimal celsius = value.subtract(offset)
                                      .divide(scale, MathContext.DECIMAL64);
            // Applies the target scale and offset, then rounds to six digits. For example, 37 °C
            // becomes 37 × 1.8 + 32 = 98.6 °F.
            return celsius.multiply(target.scale)
                          .add(target.offset)
                          .round(PRECISION);
        }

        @Override
        public String toString()
        {
            return symbol;
        }
    }
}
