package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.util.DateFormats;
import com.belnovel.mobile.Peripheral;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Record
 * <p/>
 * One reading taken from a peripheral, as it is submitted to the records server.
 */
public abstract class Record implements Serializable
{
    private static final long serialVersionUID = 0L;

    public enum RecordType
    {
        Biometrics("Biometrics", com.belnovel.mobile.record.Biometrics.class),
        Diabetes("Diabetes", com.belnovel.mobile.record.Diabetes.class),
        Weight("Weight", com.belnovel.mobile.record.Weight.class),
        Fitness("Fitness", null),
        Nutrition("Nutrition", null),
        Routine("Routine", null),
        Sleep("Sleep", null);

        private final String typeName;
        private final Class<? extends Record> recordClass;

        RecordType(String typeName, Class<? extends Record> recordClass)
        {
            this.typeName = typeName;
            this.recordClass = recordClass;
        }

        public String getTypeName()
        {
            return typeName;
        }

        /**
         * @return the class that holds records of this type, or null where the library has none
         */
        public Class<? extends Record> getRecordClass()
        {
            return recordClass;
        }
    }

    @SerializedName("RecordType")
    @Expose
    private RecordType recordType;
    @SerializedName("RecordID")
    @Expose
    private String recordID;
    @SerializedName("ActivityID")
    @Expose
    private String activityID;
    @SerializedName("Source")
    @Expose
    private String sourceName;
    @SerializedName("Timestamp")
    @Expose
    private Date timestamp;
    @SerializedName("UTCOffset")
    @Expose
    private String utcOffset;
    @SerializedName("PeripheralID")
    @Expose
    private int peripheralID;
    @SerializedName("Validated")
    @Expose
    private boolean validated = true;
    private Peripheral peripheral;

    protected Record(RecordType recordType, Peripheral peripheral)
    {
        this.recordType = recordType;
        this.peripheral = peripheral;
        if (peripheral != null)
        {
            this.peripheralID = peripheral.getPeripheralID();
            this.sourceName = peripheral.getName();
        }
        setTimestamp(new Date());
    }

    /**
     * @return a new record of the type the peripheral measures, or null for a peripheral of no known type
     */
    public static Record newRecordFromPeripheral(Peripheral peripheral)
    {
        switch (peripheral.getType())
        {
            case Thermometer:
            case BloodPressure:
            case HeartRate:
            case PulseOximeter:
                return new Biometrics(peripheral);
            case GlucoseMeter:
                return new Diabetes(peripheral);
            case WeightScale:
                return new Weight(peripheral);
            default:
                return null;
        }
    }

    public RecordType getRecordType()
    {
        return recordType;
    }

    /**
     * @return the id the records server gave this record, or null before it was submitted
     */
    public String getRecordID()
    {
        return recordID;
    }

    public void setRecordID(String recordID)
    {
        this.recordID = recordID;
    }

    /**
     * @return the id that tells this reading apart from others: the one set, else its source and timestamp
     */
    public String getActivityID()
    {
        if (activityID == null)
        {
            activityID = sourceName + "_" + DateFormats.timestampFormat()
                                                       .format(timestamp);
        }
        return activityID;
    }

    public void setActivityID(String activityID)
    {
        this.activityID = activityID;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
        int minutes = TimeZone.getDefault()
                              .getOffset(timestamp.getTime()) / 60000;
        this.utcOffset = String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60,
                                       Math.abs(minutes) % 60);
    }

    /**
     * @return the offset from UTC of the local time the reading was taken at, as +hh:mm
     */
    public String getUtcOffset()
    {
        return utcOffset;
    }

    public Peripheral getPeripheral()
    {
        return peripheral;
    }

    public void setValidated(boolean validated)
    {
        this.validated = validated;
    }
}
