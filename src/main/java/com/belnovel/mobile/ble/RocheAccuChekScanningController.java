/*
 * Runs the pairing flow for Roche Accu-Chek meters. After services are discovered, it enables
 * notifications on the characteristic of the broadcasting service. The result of the descriptor
 * write that follows then decides whether pairing succeeds or fails. System pairing-request
 * broadcasts are only logged.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

class RocheAccuChekScanningController extends BluetoothScanningController
{
	@Override
	void pairingRequestHandler(Intent intent)
	{
		//ignore
		Log.log("PairReceiver, ACTION_PAIRING_REQUEST: no action taken");
	}

	@Override
	void onDescriptorWrite(RxBleDevice device, RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status)
	{
		// The parent's descriptor handling runs before this class decides the outcome.
		super.onDescriptorWrite(device, gatt, descriptor, status);

		// On GATT_SUCCESS, success is reported only after a 5000 ms delay. Any other status fails
		// at once with PairingFailure.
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
	protected void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status)
	{
		BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, this.getBluetoothPeripheral().getBroadcastingServiceUUID(), this.getBluetoothPeripheral().getCharacteristicUUID());
		if (characteristic != null)
		{
			setupNotification(device, gatt, characteristic);
		}
		else
		{
			// Without the characteristic, notifications cannot be enabled, so pairing is reported
			// as failed.
			handleError(BluetoothPeripheralController.BluetoothError.PairingFailure);
		}
	}
}
