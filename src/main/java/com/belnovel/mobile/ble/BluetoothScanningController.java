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
    protected void onGattConnected(RxBleDevice connection, RxBleConnection services, int state)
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
    protected void onServicesDiscovered(RxBleDevice connection, RxBleConnection services, int state)
    {
        handleSuccess();
    }
}
