package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovel.mobile.BelnovelMobile;

import java.util.HashSet;
import java.util.Set;

/**
 * The BLESharedPrefsManager manages the SharedPrefs that are Belnovel-specific. This class is
 * responsible for managing the preferences that hold the set of Peripherals with passive data
 * collection enabled.
 */
public class BLESharedPrefsManager {

	private static final String PREFS_NAME = "belnovel.ble.pref";

	private static final String KEY_PASSIVE_PERIPHERALS = "passivePeripherals";

    private static final Object lock = new Object();

    /**
     * Method which fetches the Peripherals stored as having Passive data collection enabled.
     *
     * @return The set of the Peripherals enabled
     */
    public static Set<BluetoothPeripheral> getPassivePeripherals() {
        synchronized (lock) {
            SharedPreferences prefs = BelnovelMobile.getApplicationContext().getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> stringSet = prefs.getStringSet(KEY_PASSIVE_PERIPHERALS,
                    new HashSet<String>());
            Set<BluetoothPeripheral> peripherals = new HashSet<BluetoothPeripheral>();
            for (String peripheralIDString : stringSet) {
                try {
                    BluetoothPeripheral peripheral = BluetoothPeripheral.getPeripheralForID(Integer.parseInt(peripheralIDString));
                    if (peripheral != null) {
                        peripherals.add(peripheral);
                    }
                } catch (NumberFormatException e) {
                    // The peripheral ID was not formatted correctly
                }
            }
            return peripherals;
        }
    }

    /**
     * Method used to store the set of Peripherals which have Passive data collection enabled.
     *
     * @param peripherals The set of Peripherals that are enabled
     */
    public static void setPassivePeripherals(Set<BluetoothPeripheral> peripherals) {
        synchronized (lock) {
            Set<String> stringSet = new HashSet<String>();
            if (peripherals != null) {
                for (BluetoothPeripheral peripheral : peripherals) {
                    stringSet.add(peripheral.getPeripheralID() + "");
                }
            }
            SharedPreferences prefs = BelnovelMobile.getApplicationContext().getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(KEY_PASSIVE_PERIPHERALS, stringSet);
            editor.commit();
        }
    }
}
