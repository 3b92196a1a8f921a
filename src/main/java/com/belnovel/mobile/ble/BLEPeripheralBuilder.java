/*
 * Adapts Bluetooth peripherals to the shared peripheral factory by handing both the ID lookup and
 * the supported-device list straight to BluetoothPeripheral's static methods.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;

import java.util.List;

class BLEPeripheralBuilder implements PeripheralFactory.PeripheralBuilder {

    @Override
    public Peripheral buildPeripheral(int peripheralID) {
        // Uses the same lookup that BLESharedPrefsManager applies to stored passive-peripheral
        // IDs.
        return BluetoothPeripheral.getPeripheralForID(peripheralID);
    }

    @Override
    public List<BluetoothPeripheral> getSupportedPeripherals() {
        return BluetoothPeripheral.getSupportedPeripherals();
    }
}
