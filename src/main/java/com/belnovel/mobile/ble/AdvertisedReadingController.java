package com.belnovel.mobile.ble;

import android.os.Build;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

/**
 * AdvertisedReadingController
 * <p/>
 * Base class for reading controllers that do not have to do a GATT connection to get information,
 * rather transmit the information in the advertising data packets.
 */
class AdvertisedReadingController extends BluetoothReadingController
{

    @Override
    synchronized void onPeripheralFound(RxBleDevice bluetoothDevice, byte[] scanResult)
    {
        if (!peripheralFound)
        {
            peripheralFound = true;
            this.bluetoothDevice = bluetoothDevice;
            if (bluetoothControllerListener != null)
                bluetoothControllerListener.onPeripheralFound(this, bluetoothDevice.getBluetoothDevice());
        }
    }

    @Override
    protected void onPeripheralScan(@NonNull RxBleDevice bluetoothDevice, @NonNull byte[] scanResult)
    {
        Record possibleRecord = writeRecord(scanResult);
        if (possibleRecord != null)
        {
            Log.info("Found peripheral and got record!");
            records.add(possibleRecord);
            handleSuccess();
        }
        else if (!Build.VERSION.RELEASE.startsWith("4"))
        {
            stopScan();
            startScan();
        }
    }

    Record writeRecord(byte[] scanResult)
    {
        return null;
    }
}
