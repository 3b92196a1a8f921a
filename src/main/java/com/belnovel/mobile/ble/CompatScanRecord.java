/*
 * Parses a raw Bluetooth LE advertisement into service UUIDs, manufacturer data keyed by
 * manufacturer ID, and the local name. parseFromBytes walks the length-prefixed structures in
 * order, decodes the types it knows and skips the rest. A structure claiming more bytes than
 * remain makes the whole parse return null. The constructor is private, so instances come only
 * from parseFromBytes.
 */
package com.belnovel.mobile.ble;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The advertising data of a scanned peripheral, parsed from the raw bytes of the scan record
 * (a sequence of [length][type][data] structures).
 */
class CompatScanRecord
{
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final List<ParcelUuid> serviceUuids;
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final String deviceName;

    private CompatScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData, String deviceName)
    {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.deviceName = deviceName;
    }

    /**
     * @return the advertised service UUIDs, or null when none are advertised
     */
    List<ParcelUuid> getServiceUuids()
    {
        return serviceUuids;
    }

    /**
     * @return manufacturer data keyed by manufacturer ID
     */
    SparseArray<byte[]> getManufacturerSpecificData()
    {
        return manufacturerSpecificData;
    }

    String getDeviceName()
    {
        return deviceName;
    }

    /**
     * @return the parsed record, or null when the bytes are not a valid scan record
     */
    static CompatScanRecord parseFromBytes(byte[] scanRecord)
    {
        if (scanRecord == null)
        {
            return null;
        }

        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        String localName = null;
        int index = 0;

        try
        {
            while (index < scanRecord.length)
            {
                // Each structure starts with a length byte counting the type byte plus the data; &
                // 0xFF reads it unsigned.
                int length = scanRecord[index++] & 0xFF;
                // A zero length marks padding after the last structure, so parsing stops and keeps
                // what was found.
                if (length == 0)
                {
                    break;
                }

                int dataLength = length - 1;
                int type = scanRecord[index] & 0xFF;
                int start = index + 1;
                // Example: length 5 at index 28 of a 31-byte record puts the type at 29 and data
                // at 30 to 33; 30 + 4 = 34 exceeds 31, so null is returned rather than a partial
                // record.
                if (start + dataLength > scanRecord.length)
                {
                    return null;
                }

                switch (type)
                {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        // 16-bit UUIDs are little endian: bytes 0F 18 give code 0x180F, which is
                        // formatted as "180F" and placed on the base UUID.
                        for (int i = start; i + 2 <= start + dataLength; i += 2)
                        {
                            int code = (scanRecord[i] & 0xFF) | ((scanRecord[i + 1] & 0xFF) << 8);
                            serviceUuids.add(CompatBluetoothUuid.getParcelUUIDfrom16BitCode(String.format(Locale.US, "%04X", code)));
                        }
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        // 128-bit UUIDs are little endian too, so the bytes are read from the
                        // sixteenth back to the first; trailing bytes short of a full UUID are
                        // ignored.
                        for (int i = start; i + 16 <= start + dataLength; i += 16)
                        {
                            StringBuilder hex = new StringBuilder();
                            for (int b = 15; b >= 0; b--)
                            {
                                hex.append(String.format(Locale.US, "%02x", scanRecord[i + b]));
                            }
                            // Dashes go in from the right first so each insertion leaves the
                            // earlier positions unchanged, giving the 8-4-4-4-12 layout.
                            hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
                            serviceUuids.add(ParcelUuid.fromString(hex.toString()));
                        }
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // Short and complete names both land here, and whichever appears later
                        // wins.
                        localName = new String(scanRecord, start, dataLength, StandardCharsets.UTF_8);
                        break;
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        // The first two bytes are the little-endian manufacturer ID and the rest,
                        // possibly empty, is the data; for a repeated ID, the last one is kept.
                        if (dataLength >= 2)
                        {
                            int manufacturerId = (scanRecord[start] & 0xFF) | ((scanRecord[start + 1] & 0xFF) << 8);
                            byte[] data = new byte[dataLength - 2];
                            System.arraycopy(scanRecord, start + 2, data, 0, data.length);
                            manufacturerData.put(manufacturerId, data);
                        }
                        break;
                    default:
                        break;
                }

                // length excludes its own byte and index has already moved past that byte, so this
                // lands on the next length byte.
                index += length;
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // A final length byte with nothing after it makes the type read run past the end,
            // which lands here and rejects the record.
            return null;
        }

        // No UUIDs gives null rather than an empty list, as getServiceUuids documents; the
        // manufacturer data is always a SparseArray, possibly empty.
        return new CompatScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData, localName);
    }
}
