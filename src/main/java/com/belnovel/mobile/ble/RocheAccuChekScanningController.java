package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.polidea.rxandroidble.y;
import com.polidea.rxandroidble.z;

class RocheAccuChekScanningController extends BluetoothScanningController
{
	@Override
	void pairingRequestHandler(Intent intent)
	{
		//ignore
		Log.log("PairReceiver, ACTION_PAIRING_REQUEST: no action taken");
	}

	@Override
	void onDescriptorWrite(z device, y gatt, BluetoothGattDescriptor descriptor, int status)
	{
		super.onDescriptorWrite(device, gatt, descriptor, status);

		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			//wait 5 seconds before reporting the meter as successfully paired
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					handleSuccess();
				}
			}, 5000);
		}
		else
		{
			handleError(BluetoothPeripheralController.BluetoothError.PairingFailure);
		}
	}

	@Override
	protected void onServicesDiscovered(z device, y gatt, int status)
	{
		BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, this.getBluetoothPeripheral().getBroadcastingServiceUUID(), this.getBluetoothPeripheral().getCharacteristicUUID());
		if (characteristic != null)
		{
			setupNotification(device, gatt, characteristic);
		}
		else
		{
			handleError(BluetoothPeripheralController.BluetoothError.PairingFailure);
		}
	}
}
