package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.Peripheral;

import java.math.BigDecimal;

/**
 * Weight
 * <p/>
 * Weight scale readings. The value fields' names are the ones the OCR peripheral catalogue maps its results to.
 */
public class Weight extends Record
{
    /** in kilograms */
    @SerializedName("Weight")
    @Expose
    private BigDecimal weight;
    @SerializedName("Height")
    @Expose
    private BigDecimal height;
    @SerializedName("BMI")
    @Expose
    private BigDecimal bmi;

    public Weight(Peripheral peripheral)
    {
        super(RecordType.Weight, peripheral);
    }

    /**
     * @return the weight in kilograms
     */
    public BigDecimal getWeight()
    {
        return weight;
    }

    /**
     * @param weight the weight in kilograms
     */
    public void setWeight(BigDecimal weight)
    {
        this.weight = weight;
    }

    public BigDecimal getWeightWithUnit(Unit.Weight unit)
    {
        return Unit.Weight.Kilograms.convert(weight, unit);
    }

    public void setWeightWithUnit(BigDecimal weight, Unit.Weight unit)
    {
        this.weight = unit.convert(weight, Unit.Weight.Kilograms);
    }

    public void setHeight(BigDecimal height)
    {
        this.height = height;
    }

    public void setBmi(BigDecimal bmi)
    {
        this.bmi = bmi;
    }
}
