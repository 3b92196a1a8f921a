package com.belnovel.mobile.ble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.belnovel.util.GsonProvider;
import com.belnovel.mobile.PackageAccess;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.BelnovelMobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Defines all the properties of a bluetooth peripheral so that an instance can be created for use with <code>BluetoothPeripheralController</code>
 */
public class BluetoothPeripheral extends com.belnovel.mobile.Peripheral
{
    private static transient List<BluetoothPeripheral> peripherals;

    private static BelnovelMobile.BelnovelMobileListener initListener = new BelnovelMobile.BelnovelMobileListener()
    {
        @Override
        public void onInitialized()
        {
            loadPeripherals();
        }
    };

    static
    {
        BelnovelMobile.getInstance().addListener(initListener);
    }

    /**
     * Defines how a bluetooth peripheral connects
     */
    public enum BluetoothPeripheralOption
    {
        BluetoothPeripheralOptionNone(0),
        BluetoothPeripheralOptionConnectsAfterMeasurement(1);

        private int option;

        BluetoothPeripheralOption(int option)
        {
            this.option = option;
        }

        /**
         * @return numeric value of this option
         */
        public int getValue()
        {
            return option;
        }
    }

    @Expose
    @SerializedName("BroadcastingName")
    private String broadcastingName;
    @Expose
    @SerializedName("BroadcastingServiceID")
    private String broadcastingServiceUUID;
    @Expose
    @SerializedName("ReadingServiceID")
    private String readingServiceUUID;
    @Expose
    @SerializedName("CharacteristicID")
    private String characteristicUUID;
    @Expose
    @SerializedName("ConnectionTimeout")
    private Integer connectionTimeoutInterval;
    @Expose
    @SerializedName("ReadingTimeout")
    private Integer readingTimeoutInterval;
    @Expose
    @SerializedName("RequiresPairing")
    private Boolean requiresPairing;
    @Expose
    @SerializedName("LibVersion")
    private String version;
    @Expose
    @SerializedName("PairingInstruction")
    private String pairingInstruction;
    @Expose
    @SerializedName("Instruction")
    private String instruction;
    @Expose
    @SerializedName("ReadingInstruction")
    private String readingInstruction;
    @Expose
    @SerializedName("Options")
    private Integer options;
    @Expose
    private String pinString = "000000";
    @Expose
    private Pattern regexPattern;

    public BluetoothPeripheral()
    {
        super(ConnectionType.BT);
    }

    /**
     * @return list of all valid Bluetooth peripherals
     */
    public static List<BluetoothPeripheral> getSupportedPeripherals()
    {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE))
        {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        if (peripherals == null || peripherals.isEmpty())
        {
            loadPeripherals();
        }

        // return copy of peripherals
        return new ArrayList<>(peripherals);
    }

    private static void loadPeripherals()
    {
        try
        {
            peripherals = new ArrayList<>();
            InputStream inputStream = BelnovelMobile.getApplicationContext()
                    .getAssets()
                    .open("json/bluetooth.json");
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            JsonReader reader = GsonProvider.getGson().newJsonReader(inputReader);
            BluetoothPeripheral[] allPeripherals = GsonProvider.getGson().fromJson(reader, BluetoothPeripheral[].class);
            reader.close();

            for (BluetoothPeripheral peripheral : allPeripherals)
            {
                if (!peripheral.isDisabled())
                {
                    peripherals.add(peripheral);
                }
            }

            PeripheralFactory.addPeripheralBuilder(ConnectionType.BT.getName(), new BLEPeripheralBuilder());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Find and return the peripheral object for a given ID
     *
     * @param peripheralID the ID for the peripheral to find
     * @return A <code>BluetoothPeripheral</code> object created using the data in the provided .json file
     */
    public static BluetoothPeripheral getPeripheralForID(int peripheralID)
    {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE))
        {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        List<BluetoothPeripheral> peripherals = getSupportedPeripherals();

        for (BluetoothPeripheral peripheral : peripherals)
        {
            if (peripheral.getPeripheralID() == peripheralID)
            {
                return peripheral;
            }
        }

        return null;
    }

    /**
     * Get all peripherals for a given type
     *
     * @param type Type to search peripheral list for - See {@link PeripheralType}
     * @return List with all valid peripherals found for the given <code>PeripheralType</code>
     */
    public static List<BluetoothPeripheral> getPeripheralsForType(PeripheralType type)
    {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE))
        {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        List<BluetoothPeripheral> peripherals = getSupportedPeripherals();
        List<BluetoothPeripheral> discoveredPeripherals = new ArrayList<>();

        for (BluetoothPeripheral p : peripherals)
        {
            if (p.getType() == type)
            {
                discoveredPeripherals.add(p);
            }
        }

        return discoveredPeripherals;
    }

    @Override
    protected void copy(com.belnovel.mobile.Peripheral peripheral)
    {
        super.copy(peripheral);

        BluetoothPeripheral btPeripheral = (BluetoothPeripheral) peripheral;

        broadcastingName = btPeripheral.broadcastingName;
        broadcastingServiceUUID = btPeripheral.broadcastingServiceUUID;
        readingServiceUUID = btPeripheral.readingServiceUUID;
        characteristicUUID = btPeripheral.characteristicUUID;
        requiresPairing = btPeripheral.requiresPairing;
        options = btPeripheral.options;
        connectionTimeoutInterval = btPeripheral.connectionTimeoutInterval;
        readingTimeoutInterval = btPeripheral.readingTimeoutInterval;
        version = btPeripheral.version;
        pairingInstruction = btPeripheral.pairingInstruction;
        instruction = btPeripheral.instruction;
        readingInstruction = btPeripheral.readingInstruction;
        regexPattern = btPeripheral.regexPattern;
        pinString = btPeripheral.pinString;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException
    {
        super.readExternal(input);
        BluetoothPeripheral supported = getPeripheralForID(getPeripheralID());
        if (supported != null)
            copy(supported);
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && obj instanceof BluetoothPeripheral;
    }

    /**
     * @return broadcasting name pattern matched against discovered device names
     */
    public String getBroadcastingName()
    {
        return broadcastingName;
    }

    /**
     * @return broadcasting service ID of the Peripheral
     */
    public String getBroadcastingServiceUUID()
    {
        return broadcastingServiceUUID;
    }

    public UUID getBroadcastingService()
    {
        if (broadcastingServiceUUID.length() == 4)
        {
            return CompatBluetoothUuid.getParcelUUIDfrom16BitCode(broadcastingServiceUUID).getUuid();
        }
        else
        {
            return UUID.fromString(broadcastingServiceUUID);
        }
    }

    /**
     * @return reading service ID used by the Peripheral to read/measure
     */
    public String getReadingServiceUUID()
    {
        return readingServiceUUID;
    }

    public UUID getReadingService()
    {
        if (readingServiceUUID.length() == 4)
        {
            return CompatBluetoothUuid.getParcelUUIDfrom16BitCode(readingServiceUUID).getUuid();
        }
        else
        {
            return UUID.fromString(readingServiceUUID);
        }
    }

    /**
     * @return value of the reading characteristic ID
     */
    public String getCharacteristicUUID()
    {
        return characteristicUUID;
    }

    public UUID getCharacteristic()
    {
        if (characteristicUUID.length() == 4)
        {
            return CompatBluetoothUuid.getParcelUUIDfrom16BitCode(characteristicUUID).getUuid();
        }
        else
        {
            return UUID.fromString(characteristicUUID);
        }
    }

    /**
     * @return whether the Peripheral requires pairing with the smartphone
     */
    public Boolean requiresPairing()
    {
        return requiresPairing;
    }

    /**
     * @return pairing instruction text for the Peripheral
     */
    public String getPairingInstruction()
    {
        return pairingInstruction;
    }

    /**
     * @return general instruction text for the Peripheral
     */
    public String getInstruction()
    {
        return instruction;
    }

    /**
     * @return reading instruction text for the Peripheral
     */
    public String getReadingInstruction()
    {
        return readingInstruction;
    }

    /**
     * @return library version of this Peripheral definition
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @return option flags of this Peripheral definition
     */
    public Integer getOptions()
    {
        return options;
    }

    /**
     * @return value defining connection interval for <code>BluetoothPeripheralController</code>.
     */
    public Integer getConnectionTimeoutInterval()
    {
        return connectionTimeoutInterval;
    }

    /**
     * @return value defining measurement interval for <code>BluetoothPeripheralController</code>
     */
    public Integer getReadingTimeoutInterval()
    {
        return readingTimeoutInterval;
    }

    Pattern getRegexPattern()
    {
        if (regexPattern == null)
        {
            if (broadcastingName != null)
            {
                regexPattern = Pattern.compile(broadcastingName, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            }
            else
            {
                regexPattern = Pattern.compile("");
            }
        }

        return regexPattern;
    }

    public boolean matchesRegexPattern(String deviceName)
    {
        return getRegexPattern().matcher(deviceName).find();
    }

    String getPinString()
    {
        return pinString;
    }

    /**
     * Sets the pairing pin
     *
     * @param pinString The pairing pin
     */
    public void setPinString(String pinString)
    {
        this.pinString = pinString;
    }

    /**
     * Retrieves session data for the selected <code>BluetoothPeripheral</code> and identifier
     *
     * @param identifier A key for identifying session data in a session data dictionary
     * @return Bluetooth Peripheral session data for the corresponding identifier
     */
    public ConcurrentHashMap<String, Object> getSessionData(String identifier)
    {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> bluetoothSessionData = Session.getInstance()
                .getDataForBluetoothPeripheralID(getPeripheralID());

        return bluetoothSessionData.get(identifier);
    }

    /**
     * Sets session data for the selected Bluetooth Peripheral and identifier
     *
     * @param property The key identifying the session data
     * @param data The value for the session data property
     */
    public void setSessionData(String property, ConcurrentHashMap<String, Object> data)
    {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> bluetoothSessionData = Session.getInstance()
                .getDataForBluetoothPeripheralID(getPeripheralID());

        bluetoothSessionData.put(property, data);
        Session.getInstance().setDataForBluetoothPeripheral(getPeripheralID(), bluetoothSessionData);
    }
}
