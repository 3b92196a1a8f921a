/*
 * Runs the pairing mode of BluetoothController. Once connected, it bonds the device only when the
 * peripheral requires pairing and the device is not already bonded. It treats reaching service
 * discovery as success without reading anything.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

class BluetoothScanningController extends BluetoothController
{

    @Override
    protected ControllerMode operation()
    {
        return ControllerMode.SCAN;
    }

    @Override
    protected void onGattConnected(RxBleDevice device, RxBleConnection gatt, int status)
    {
        // requiresPairing returns a Boolean that is unboxed here, so the definition must provide
        // RequiresPairing.
        if (bluetoothPeripheral.requiresPairing() && !existsInBondedList(device))
        {
            createBond(device, gatt);
        }
        else
        {
            onPeripheralBonded(device, gatt);
        }
    }

    @Override
    protected void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status)
    {
        handleSuccess();
    }
}
