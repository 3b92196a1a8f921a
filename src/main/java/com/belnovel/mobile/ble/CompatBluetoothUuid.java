package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Turns the 16 bit codes of the Bluetooth SIG (e.g. "180F") into full UUIDs on the Bluetooth base UUID.
 */
class CompatBluetoothUuid
{
    private static final String BASE_UUID = "0000%s-0000-1000-8000-00805F9B34FB";

    static ParcelUuid getParcelUUIDfrom16BitCode(String code)
    {
        return ParcelUuid.fromString(String.format(BASE_UUID, code));
    }

    static UUID getUUIDfrom16BitCode(String code)
    {
        return getParcelUUIDfrom16BitCode(code).getUuid();
    }

    /**
     * @param uuid a 16 bit code or a full UUID string
     */
    static UUID getUUIDfromString(String uuid)
    {
        return uuid.length() == 4 ? getUUIDfrom16BitCode(uuid) : UUID.fromString(uuid);
    }
}
