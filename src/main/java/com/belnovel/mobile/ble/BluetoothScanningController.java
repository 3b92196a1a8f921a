package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.y;
import com.polidea.rxandroidble.z;

class BluetoothScanningController extends BluetoothController
{

    @Override
    protected ControllerMode operation()
    {
        return ControllerMode.SCAN;
    }

    @Override
    protected void onGattConnected(z connection, y services, int state)
    {
        if (bluetoothPeripheral.requiresPairing() && !existsInBondedList(connection))
        {
            createBond(connection, services);
        }
        else
        {
            onPeripheralBonded(connection, services);
        }
    }

    @Override
    protected void onServicesDiscovered(z connection, y services, int state)
    {
        handleSuccess();
    }
}
