/*
 * Holds the descriptive data of a device that can supply readings: ID, type, model, manufacturer,
 * image URL and disabled flag. Gson fills these from the exposed JSON fields, while the connection
 * type is set only by the constructors and copy(). Concrete instances come from the static lookup,
 * which checks its arguments and then delegates to PeripheralFactory. Identity is the numeric ID
 * alone: equals, hashCode and Java serialization all use only peripheralID.
 */
package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Peripheral
 * <p/>
 * Class for managing persistent peripheral
 */
public abstract class Peripheral implements Externalizable, Serializable
{
    private static final long serialVersionUID = 0L;
    /**
     * Has no Gson annotations, so JSON parsing leaves it as the constructor set it, which is null
     * for the no-arg constructor.
     */
    private ConnectionType connectionType;
    @SerializedName("ID")
    @Expose
    private int peripheralID;
    @SerializedName("Type")
    @Expose
    private PeripheralType peripheralType;
    @SerializedName("Model")
    @Expose
    private String model;
    @SerializedName("Manufacturer")
    @Expose
    private String manufacturer;
    @SerializedName("PeripheralImageURL")
    @Expose
    private String imageUrl;
    @SerializedName("Disabled")
    @Expose
    private boolean disabled;

    public Peripheral()
    {
        connectionType = null;
    }

    public Peripheral(ConnectionType connectionType)
    {
        this.connectionType = connectionType;
    }

    /**
     * Rejects IDs of zero or below and a null or empty connection type before asking the factory.
     * For example, ("BT", 0) returns null with no factory lookup, and a type with no registered
     * builder also ends in null from the factory.
     */
    public static Peripheral getPeripheralForConnectionTypeAndId(String connectionType, int peripheralId)
    {
        if (peripheralId <= 0 || connectionType == null || connectionType.isEmpty())
            return null;

        return PeripheralFactory.getPeripheral(connectionType, peripheralId);
    }

    /**
     * Overwrites every field with the source's values, the connection type included, so the source
     * must not be null.
     */
    protected void copy(Peripheral source)
    {
        this.peripheralID = source.peripheralID;
        this.peripheralType = source.peripheralType;
        this.model = source.model;
        this.manufacturer = source.manufacturer;
        this.imageUrl = source.imageUrl;
        this.disabled = source.disabled;
        this.connectionType = source.connectionType;
    }

    public int getPeripheralID()
    {
        return peripheralID;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public String getName()
    {
        // Uses plain concatenation, so a missing part shows as the text null; for example, a null
        // manufacturer with model X gives "null X".
        return manufacturer + " " + model;
    }

    public String getModel()
    {
        return model;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public ConnectionType getConnectionType()
    {
        return connectionType;
    }

    public String getPeripheralType()
    {
        return getType().getName();
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public PeripheralType getType()
    {
        // Maps an unset type to None, so getPeripheralType() returns "UNKNOWN" instead of
        // throwing.
        return peripheralType == null ? PeripheralType.None : peripheralType;
    }

    /**
     * Only the ID is written. After readExternal, the other fields hold whatever the public no-arg
     * constructor left, which for connectionType is null.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(this.peripheralID);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        this.peripheralID = in.readInt();
    }

    @Override
    public boolean equals(Object thing)
    {
        if (thing == null || !(thing instanceof Peripheral))
        {
            return false;
        }

        // Peripherals of different subclasses or connection types compare equal when their IDs
        // match; hashCode returns the ID to stay consistent with this.
        return ((Peripheral) thing).peripheralID == this.peripheralID;
    }

    @Override
    public int hashCode()
    {
        return peripheralID;
    }

    public enum ConnectionType
    {
        BT("BT", "Bluetooth"),
        SHEALTH("SHEALTH", "Samsung Health"),
        OCR("OCR", "OCR");

        private String name;
        private String longName;

        ConnectionType(String name, String longName)
        {
            this.name = name;
            this.longName = longName;
        }

        public String getName()
        {
            return name;
        }

        public String getLongName()
        {
            return longName;
        }
    }

    /**
     * Gson matches the JSON Type string to a constant through the SerializedName values, and name
     * holds the display text that getName() returns.
     */
    public enum PeripheralType
    {
        @SerializedName("") None("UNKNOWN"),
        @SerializedName("Thermometer") Thermometer("Thermometer"),
        @SerializedName("Blood Pressure Monitor") BloodPressure("Blood Pressure Monitor"),
        @SerializedName("Heart Rate Monitor") HeartRate("Heart Rate Monitor"),
        @SerializedName("Glucose Meter") GlucoseMeter("Glucose Meter"),
        @SerializedName("Weight Scale") WeightScale("Weight Scale"),
        @SerializedName("Pulse Oximeter") PulseOximeter("Pulse Oximeter");

        final String name;

        PeripheralType(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }
}
