/*
 * Catalogue of six reading kinds. Each kind ties together a label string resource, an icon
 * drawable and the peripheral type that produces it. Two static lookups map back to a kind.
 * fromPeripheralType works from a device type. fromRecord works from a stored record's type and
 * from which biometric fields are filled. Both return null when no kind matches, so callers must
 * check the result.
 */
package com.ixtatix.instantphr.iphr.model.session;

import ca.mywellnessfile.phr.R;

import com.belnovel.mobile.Peripheral.PeripheralType;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

public enum ReadingType {
    BLOOD_PRESSURE(R.string.reading_type_blood_pressure, R.drawable.ic_blood_pressure, PeripheralType.BloodPressure),
    BLOOD_GLUCOSE(R.string.reading_type_blood_glucose, R.drawable.ic_blood_glucose, PeripheralType.GlucoseMeter),
    HEART_RATE(R.string.reading_type_heart_rate, R.drawable.ic_heart_rate, PeripheralType.HeartRate),
    PULSE_OXIMETRY(R.string.reading_type_pulse_oximetry, R.drawable.ic_pulse_oximetry, PeripheralType.PulseOximeter),
    TEMPERATURE(R.string.reading_type_temperature, R.drawable.ic_temperature, PeripheralType.Thermometer),
    WEIGHT(R.string.reading_type_weight, R.drawable.ic_weight, PeripheralType.WeightScale);

    public final int labelResId;
    public final int iconResId;
    public final PeripheralType peripheralType;

    ReadingType(int labelResId, int iconResId, PeripheralType peripheralType) {
        this.labelResId = labelResId;
        this.iconResId = iconResId;
        this.peripheralType = peripheralType;
    }

    /**
     * Reverses the peripheralType field. Any PeripheralType outside these six cases yields null. A
     * null argument throws NullPointerException from the enum switch.
     */
    public static ReadingType fromPeripheralType(PeripheralType peripheralType) {
        switch (peripheralType) {
            case BloodPressure:
                return ReadingType.BLOOD_PRESSURE;
            case GlucoseMeter:
                return ReadingType.BLOOD_GLUCOSE;
            case HeartRate:
                return ReadingType.HEART_RATE;
            case PulseOximeter:
                return ReadingType.PULSE_OXIMETRY;
            case Thermometer:
                return ReadingType.TEMPERATURE;
            case WeightScale:
                return ReadingType.WEIGHT;
            default:
                return null;
        }
    }

    public static ReadingType fromRecord(Record record) {
        switch (record.getRecordType()) {
            case Biometrics:
                Biometrics biometrics = (Biometrics) record;
                // Biometrics fields are tested in a fixed priority. A record with both systolic
                // and SpO2 set counts as BLOOD_PRESSURE. No Biometrics record can map to
                // BLOOD_GLUCOSE or WEIGHT.
                if (biometrics.getSystolic() != null) {
                    return ReadingType.BLOOD_PRESSURE;
                } else if (biometrics.getSpo2() != null) {
                    return ReadingType.PULSE_OXIMETRY;
                } else if (biometrics.getTemperature() != null) {
                    return ReadingType.TEMPERATURE;
                } else if (biometrics.getRestingHeartrate() != null) {
                    return ReadingType.HEART_RATE;
                }
                // This is break rather than return, so a Biometrics record with none of the four
                // fields set falls through to the final null.
                break;
            case Diabetes:
                return ReadingType.BLOOD_GLUCOSE;
            case Weight:
                return ReadingType.WEIGHT;
        }

        return null;
    }
}
