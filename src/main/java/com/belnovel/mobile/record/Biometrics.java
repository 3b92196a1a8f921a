/*
 * Holds the vital-sign values of one reading as BigDecimal fields that Gson writes under the names
 * in @SerializedName. The constructor tags the record as RecordType.Biometrics and hands the
 * peripheral to Record. Temperature is kept in Celsius. The WithUnit accessors convert through
 * Unit.Temperature on the way in and out, while the plain accessors pass the Celsius value through
 * unchanged.
 */
package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.Peripheral;

import java.math.BigDecimal;

/**
 * Biometrics
 * <p/>
 * Blood pressure, heart rate, pulse oximetry and temperature readings. The value fields' names are the ones the OCR
 * peripheral catalogue maps its results to.
 */
public class Biometrics extends Record
{
    /**
     * Each value field is null until a setter fills it. The SHealth parsers fill only the fields
     * their data type carries; heart rate data, for example, sets restingHeartrate alone.
     */
    @SerializedName("Systolic")
    @Expose
    private BigDecimal systolic;
    @SerializedName("Diastolic")
    @Expose
    private BigDecimal diastolic;
    @SerializedName("MeanArterialPressure")
    @Expose
    private BigDecimal meanArterialPressure;
    @SerializedName("RestingHeartrate")
    @Expose
    private BigDecimal restingHeartrate;
    @SerializedName("MaxHeartRate")
    @Expose
    private BigDecimal maxHeartRate;
    @SerializedName("MinHeartRate")
    @Expose
    private BigDecimal minHeartRate;
    @SerializedName("MedianHeartRate")
    @Expose
    private BigDecimal medianHeartRate;
    @SerializedName("Spo2")
    @Expose
    private BigDecimal spo2;
    /** in degrees Celsius */
    @SerializedName("Temperature")
    @Expose
    private BigDecimal temperature;

    /**
     * Record copies the peripheral's id and name when it is not null, and stamps the current time.
     * The SHealth parsers pass null here.
     */
    public Biometrics(Peripheral peripheral)
    {
        super(RecordType.Biometrics, peripheral);
    }

    public BigDecimal getSystolic()
    {
        return systolic;
    }

    public void setSystolic(BigDecimal systolic)
    {
        this.systolic = systolic;
    }

    public BigDecimal getDiastolic()
    {
        return diastolic;
    }

    public void setDiastolic(BigDecimal diastolic)
    {
        this.diastolic = diastolic;
    }

    public void setMeanArterialPressure(BigDecimal meanArterialPressure)
    {
        this.meanArterialPressure = meanArterialPressure;
    }

    public BigDecimal getRestingHeartrate()
    {
        return restingHeartrate;
    }

    public void setRestingHeartrate(BigDecimal restingHeartrate)
    {
        this.restingHeartrate = restingHeartrate;
    }

    public void setMaxHeartRate(BigDecimal maxHeartRate)
    {
        this.maxHeartRate = maxHeartRate;
    }

    public void setMinHeartRate(BigDecimal minHeartRate)
    {
        this.minHeartRate = minHeartRate;
    }

    public void setMedianHeartRate(BigDecimal medianHeartRate)
    {
        this.medianHeartRate = medianHeartRate;
    }

    public BigDecimal getSpo2()
    {
        return spo2;
    }

    public void setSpo2(BigDecimal spo2)
    {
        this.spo2 = spo2;
    }

    /**
     * @return the temperature in degrees Celsius
     */
    public BigDecimal getTemperature()
    {
        return temperature;
    }

    /**
     * @param temperature the temperature in degrees Celsius
     */
    public void setTemperature(BigDecimal temperature)
    {
        this.temperature = temperature;
    }

    public BigDecimal getTemperatureWithUnit(Unit.Temperature unit)
    {
        // Converts the stored Celsius value to the asked unit. For example, 37 asked as Fahrenheit
        // gives 37 × 1.8 + 32 = 98.6. A null temperature stays null.
        return Unit.Temperature.Celsius.convert(temperature, unit);
    }

    public void setTemperatureWithUnit(BigDecimal temperature, Unit.Temperature unit)
    {
        // Brings the value from its unit into Celsius before storing it. For example, 98.6 in
        // Fahrenheit becomes (98.6 − 32) / 1.8 = 37.
        this.temperature = unit.convert(temperature, Unit.Temperature.Celsius);
    }
}
