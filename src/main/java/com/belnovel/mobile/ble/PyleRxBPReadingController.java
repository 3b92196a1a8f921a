/*
 * Parses Pyle blood pressure notifications into a Biometrics record with systolic, diastolic and
 * resting heart rate values.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

class PyleRxBPReadingController extends RxBleReadingController
{
	private final int VALID_DATA_LENGTH = 5;

	@Override
	protected Boolean isValidBytes(byte[] characteristicBytes)
	{
		// Null input or fewer than five bytes is rejected.
		return (characteristicBytes != null) && (characteristicBytes.length >= VALID_DATA_LENGTH);
	}

	@Override
	Record parseRecord(byte[] characteristicBytes)
	{
		final Biometrics baseRecord = new Biometrics(bluetoothPeripheral);

		// Each value is read as an unsigned 16-bit field: systolic at offset 1, diastolic at
		// offset 3 and heart rate at offset 7.
		baseRecord.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicBytes, BluetoothGattCharacteristic.FORMAT_UINT16, 1, true));
		baseRecord.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicBytes, BluetoothGattCharacteristic.FORMAT_UINT16, 3, true));
		baseRecord.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicBytes, BluetoothGattCharacteristic.FORMAT_UINT16, 7, true));

		return baseRecord;
	}
}
