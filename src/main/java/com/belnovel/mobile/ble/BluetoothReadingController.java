package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

class BluetoothReadingController extends BluetoothController
{

    @Override
    protected ControllerMode operation()
    {
        return ControllerMode.READ;
    }

    @Override
    protected void onGattConnected(RxBleDevice connection, RxBleConnection services, int state)
    {
        if (state != BluetoothGatt.GATT_SUCCESS)
        {
            handleError(BluetoothPeripheralController.BluetoothError.ConnectionFailure);
        }
        else
        {
            discoverServices(connection, services);
        }
    }

    @Override
    void onServicesDiscovered(RxBleDevice connection, RxBleConnection services, int state)
    {
        BluetoothGattCharacteristic characteristic = findCharacteristic(services,
                getBluetoothPeripheral().getReadingServiceUUID(),
                getBluetoothPeripheral().getCharacteristicUUID());

        writeClientCharacteristicConfigurationDescriptorProperty(connection, services, characteristic);
    }
}
