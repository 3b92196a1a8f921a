/*
 * Runs the read mode of BluetoothController. After a successful GATT connection it discovers
 * services, then finds the peripheral's reading service and characteristic by their UUID strings.
 * Finally it writes that characteristic's client characteristic configuration descriptor.
 */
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
    protected void onGattConnected(RxBleDevice device, RxBleConnection gatt, int status)
    {
        // A GATT status other than success ends the read as ConnectionFailure, and no services are
        // discovered.
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            handleError(BluetoothPeripheralController.BluetoothError.ConnectionFailure);
        }
        else
        {
            discoverServices(device, gatt);
        }
    }

    @Override
    void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status)
    {
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt,
                getBluetoothPeripheral().getReadingServiceUUID(),
                getBluetoothPeripheral().getCharacteristicUUID());

        writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, characteristic);
    }
}
