/*
 * Holds one blood glucose reading, kept in mg/dL, with enum tags for whether it was out of range,
 * how it relates to a meal and what event went with it. The tags start at IN_RANGE and NONE, so a
 * record built without setting them still carries a value, while the glucose stays null until set.
 * The WithUnit accessors convert through Unit.Glucose, so callers can work in other units.
 */
package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.Peripheral;

import java.math.BigDecimal;

/**
 * Diabetes
 * <p/>
 * Blood glucose readings with their context. The value fields' names are the ones the OCR peripheral catalogue maps
 * its results to.
 */
public class Diabetes extends Record
{
    public enum OutOfRange
    {
        IN_RANGE,
        LOW,
        HIGH
    }

    public enum MealRelationship
    {
        NONE,
        BEFORE,
        AFTER,
        FASTING,
        RANDOM
    }

    public enum Event
    {
        NONE,
        EXERCISE,
        MEDICATION
    }

    /** in mg/dL */
    @SerializedName("BloodGlucose")
    @Expose
    private BigDecimal bloodGlucose;
    /**
     * These defaults hold unless a setter replaces them. The SHealth glucose parser sets none of
     * the three.
     */
    @SerializedName("OutOfRange")
    @Expose
    private OutOfRange outOfRange = OutOfRange.IN_RANGE;
    @SerializedName("MealRelationship")
    @Expose
    private MealRelationship mealRelationship = MealRelationship.NONE;
    @SerializedName("Event")
    @Expose
    private Event event = Event.NONE;

    public Diabetes(Peripheral peripheral)
    {
        super(RecordType.Diabetes, peripheral);
    }

    /**
     * @return the blood glucose in mg/dL
     */
    public BigDecimal getBloodGlucose()
    {
        return bloodGlucose;
    }

    /**
     * @param bloodGlucose the blood glucose in mg/dL
     */
    public void setBloodGlucose(BigDecimal bloodGlucose)
    {
        this.bloodGlucose = bloodGlucose;
    }

    public BigDecimal getBloodGlucoseWithUnit(Unit.Glucose unit)
    {
        // Converts from the stored mg/dL to the asked unit. For example, 99 mg/dL in mol/L is 99 /
        // 18015.6, rounded to 0.00549524. A null value stays null.
        return Unit.Glucose.MGDL.convert(bloodGlucose, unit);
    }

    public void setBloodGlucoseWithUnit(BigDecimal bloodGlucose, Unit.Glucose unit)
    {
        // Stores the value converted from its unit to mg/dL, as the SHealth parser does with its
        // mol/L figure.
        this.bloodGlucose = unit.convert(bloodGlucose, Unit.Glucose.MGDL);
    }

    public void setOutOfRange(OutOfRange outOfRange)
    {
        this.outOfRange = outOfRange;
    }

    public void setMealRelationship(MealRelationship mealRelationship)
    {
        this.mealRelationship = mealRelationship;
    }

    public void setEvent(Event event)
    {
        this.event = event;
    }
}
