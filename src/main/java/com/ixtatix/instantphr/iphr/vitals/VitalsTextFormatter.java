/*
 * Turns a vitals Record into styled text for display. format picks a layout from the peripheral
 * type and casts the record to the matching record class. Each layout appends a value, then its
 * unit, and styles each run with spans built once in the constructor. Layouts with a second
 * heart-rate line use the second set of spans.
 */
package com.ixtatix.instantphr.iphr.vitals;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import ca.mywellnessfile.phr.R;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

public class VitalsTextFormatter {
    /**
     * Each style comes in pairs. A span object can be attached only once per Spannable, so setting
     * the same instance again would move it off the first line. Index 0 styles the first line and
     * index 1 styles the second.
     */
    final AbsoluteSizeSpan[] valueSizeSpans = new AbsoluteSizeSpan[2];
    final AbsoluteSizeSpan[] unitSizeSpans = new AbsoluteSizeSpan[2];
    final TypefaceSpan[] valueTypefaceSpans = new TypefaceSpan[2];
    final TypefaceSpan[] unitTypefaceSpans = new TypefaceSpan[2];
    final ForegroundColorSpan[] valueColorSpans = new ForegroundColorSpan[2];
    final ForegroundColorSpan[] unitColorSpans = new ForegroundColorSpan[2];

    /**
     * getDimension returns pixels and is truncated to int, which matches AbsoluteSizeSpan's pixel
     * size. The value text uses the medium sans-serif face and numberTextColor. The unit text uses
     * plain sans-serif and unitTextColor.
     */
    public VitalsTextFormatter(Context context, int numberTextColor, int unitTextColor) {
        Resources res = context.getResources();
        for (int i = 0; i < 2; ++i) {
            valueSizeSpans[i] = new AbsoluteSizeSpan((int) res.getDimension(R.dimen.vitalsnap_result_text_value_size));
            unitSizeSpans[i] = new AbsoluteSizeSpan((int) res.getDimension(R.dimen.vitalsnap_result_text_unit_size));
            valueTypefaceSpans[i] = new TypefaceSpan("sans-serif-medium");
            unitTypefaceSpans[i] = new TypefaceSpan("sans-serif");
            valueColorSpans[i] = new ForegroundColorSpan(numberTextColor);
            unitColorSpans[i] = new ForegroundColorSpan(unitTextColor);
        }
    }

    public VitalsTextFormatter(Context context) {
        // Defaults to white numbers with the white_70 resource colour for units.
        this(context, Color.WHITE, ContextCompat.getColor(context, R.color.white_70));
    }

    public SpannableStringBuilder format(Record record) {
        Peripheral peripheral = record.getPeripheral();
        return format(peripheral, record);
    }

    /**
     * The peripheral argument only chooses the layout, and the record is still cast to the class
     * that layout expects. A record of another class throws ClassCastException. A type not listed
     * yields an empty builder.
     */
    public SpannableStringBuilder format(Peripheral peripheral, Record record) {
        switch (peripheral.getType()) {
            case Thermometer:
                return formatTemperature(record);
            case BloodPressure:
                return formatBloodPressure(record);
            case HeartRate:
                return formatHeartRate(record);
            case GlucoseMeter:
                return formatGlucose(record);
            case WeightScale:
                    return formatWeight(record);
            case PulseOximeter:
                return formatPulseOximeter(record);
            default:
                return new SpannableStringBuilder();
        }
    }

    SpannableStringBuilder formatTemperature(Record record) {
        SpannableStringBuilder ss = new SpannableStringBuilder();
        Biometrics biometrics = (Biometrics) record;
        Unit.Temperature unit = Unit.Temperature.Celsius;
        // append returns the builder, so i is the index where the value text ends and the unit
        // text begins.
        int i = ss.append(biometrics.getTemperatureWithUnit(unit).toPlainString()).length();
        // SPAN_INCLUSIVE_EXCLUSIVE means text inserted at the start of a run joins its style, and
        // text appended at the end does not. This lets the unit run follow without inheriting the
        // value style.
        ss.setSpan(valueSizeSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueTypefaceSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueColorSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The unit span covers the space as well as the unit name, from i to the new length n.
        int n = ss.append(" ").append(unit.toString()).length();
        ss.setSpan(unitSizeSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitTypefaceSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitColorSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    SpannableStringBuilder formatGlucose(Record record) {
        SpannableStringBuilder ss = new SpannableStringBuilder();
        Diabetes diabetes = (Diabetes) record;
        // Glucose is always shown in MGDL, whatever unit the reading was stored in.
        Unit.Glucose unit = Unit.Glucose.MGDL;
        int i = ss.append(diabetes.getBloodGlucoseWithUnit(unit).toPlainString()).length();
        ss.setSpan(valueSizeSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueTypefaceSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueColorSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int n = ss.append(" ").append(unit.toString()).length();
        ss.setSpan(unitSizeSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitTypefaceSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitColorSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    SpannableStringBuilder formatBloodPressure(Record record) {
        SpannableStringBuilder ss = new SpannableStringBuilder();
        Biometrics biometrics = (Biometrics) record;
        // For a systolic of 120 and a diastolic of 80, the value run is "120 / 80", so i is 8.
        // Appending " mmHg" then makes n 13.
        int i = ss.append(biometrics.getSystolic().toPlainString())
                .append(" / ")
                .append(biometrics.getDiastolic().toPlainString())
                .length();
        ss.setSpan(valueSizeSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueTypefaceSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueColorSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int n = ss.append(" mmHg").length();
        ss.setSpan(unitSizeSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitTypefaceSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitColorSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The newline sits between runs and has no spans, so it is unstyled. The second line
        // begins at the new length, 14 in the example.
        ss.append('\n');
        i = ss.length();
        n = ss.append(biometrics.getRestingHeartrate().toPlainString()).length();
        // Index 1 spans are needed here because the index 0 spans are already attached to the
        // first line. With a rate of 72, this run covers 14 to 16, and " BPM" covers 16 to 20.
        ss.setSpan(valueSizeSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueTypefaceSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueColorSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        i = ss.length();
        n = ss.append(" BPM").length();
        ss.setSpan(unitSizeSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitTypefaceSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitColorSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    SpannableStringBuilder formatHeartRate(Record record) {
        SpannableStringBuilder ss = new SpannableStringBuilder();
        Biometrics biometrics = (Biometrics) record;
        // A heart-rate peripheral shows just the resting rate on a single line with the first span
        // set.
        int i = ss.append(biometrics.getRestingHeartrate().toPlainString()).length();
        ss.setSpan(valueSizeSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueTypefaceSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueColorSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int n = ss.append(" BPM").length();
        ss.setSpan(unitSizeSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitTypefaceSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitColorSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    SpannableStringBuilder formatWeight(Record record) {
        SpannableStringBuilder ss = new SpannableStringBuilder();
        Weight weight = (Weight) record;
        // Weight is always converted to Kilograms for display.
        Unit.Weight unit = Unit.Weight.Kilograms;
        int i = ss.append(weight.getWeightWithUnit(unit).toPlainString()).length();
        ss.setSpan(valueSizeSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueTypefaceSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueColorSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int n = ss.append(" ").append(unit.toString()).length();
        ss.setSpan(unitSizeSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitTypefaceSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitColorSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    SpannableStringBuilder formatPulseOximeter(Record record) {
        SpannableStringBuilder ss = new SpannableStringBuilder();
        Biometrics biometrics = (Biometrics) record;
        // The saturation value and " SpO2 %" form the first line. For 98 the text is "98 SpO2 %",
        // with the value run ending at 2.
        int i = ss.append(biometrics.getSpo2().toPlainString()).length();
        ss.setSpan(valueSizeSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueTypefaceSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueColorSpans[0], 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int n = ss.append(" SpO2 %").length();
        ss.setSpan(unitSizeSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitTypefaceSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitColorSpans[0], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Mirrors the blood-pressure layout, with the resting heart rate and " BPM" on a second
        // line styled by the index 1 spans.
        ss.append('\n');
        i = ss.length();
        n = ss.append(biometrics.getRestingHeartrate().toPlainString()).length();
        ss.setSpan(valueSizeSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueTypefaceSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(valueColorSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        i = ss.length();
        n = ss.append(" BPM").length();
        ss.setSpan(unitSizeSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitTypefaceSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(unitColorSpans[1], i, n, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
