/*
 * Reads one weight from an A&D scale as a single Rx chain. The chain connects, discovers services,
 * writes the time, and then subscribes for readings. It keeps only packets that pass isValidBytes,
 * parses them into Weight records, drops records that fail isValidRecord, and takes the first one
 * left. Completion triggers a disconnect, and the chain also stops as soon as disconnectSubject
 * emits.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import rx.functions.Action0;
import rx.functions.Func1;
import rx.Observable;

class RxADScaleReadingController extends RxBaseADController
{

	@Override
	Observable<Record> prepareRxConnection(final RxBleDevice device)
	{
		return connectRxGatt(device, false).flatMap(new Func1<RxBleConnection, Observable<byte[]>>()
		{
			@Override
			public Observable<byte[]> call(final RxBleConnection connection)
			{
				return discoverRxServices(device, connection).flatMap(new Func1<RxBleDeviceServices, Observable<byte[]>>()
				{
					@Override
					public Observable<byte[]> call(final RxBleDeviceServices services)
					{
						// Chaining through flatMap means the time write must emit before readings
						// are subscribed to.
						return writeTime(device, connection);
					}
				}).flatMap(new Func1<byte[], Observable<byte[]>>()
				{
					@Override
					public Observable<byte[]> call(final byte[] bytes)
					{
						return subscribeForReadings(device, connection);
					}
				});
			}

		}).filter(new Func1<byte[], Boolean>()
		{
			@Override
			public Boolean call(final byte[] bytes)
			{
				return isValidBytes(bytes);
			}
		}).map(new Func1<byte[], Record>()
		{
			@Override
			public Record call(final byte[] bytes)
			{
				return parseRecord(bytes);
			}
		}).filter(new Func1<Record, Boolean>()
		{
			@Override
			public Boolean call(final Record record)
			{
				return isValidRecord(record);
			}
		}).first().doOnCompleted(new Action0()
		{
			@Override
			public void call()
			{
				triggerDisconnect();
			}
		}).takeUntil(this.disconnectSubject);
	}

	@Override
	Record parseRecord(final byte[] characteristicBytes)
	{
		final Weight baseRecord = new Weight(bluetoothPeripheral);

		// The timestamp is parsed from the packet starting at offset 3.
		final Date timestamp = BLEStandard.DateTime.parse(0x03, characteristicBytes);
		// The weight is a signed 16-bit value at offset 1, in tenths. For example, a raw value of
		// 725 becomes 72.5 after movePointLeft(1).
		final BigDecimal weight = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicBytes, BluetoothGattCharacteristic.FORMAT_SINT16, 1);

		if (weight != null)
		{
			BigDecimal nativeWeight = weight.movePointLeft(1);
			// Bit 0 of the flags byte marks the raw value as pounds. In that case it is converted
			// with kilograms as the other unit and rounded to one decimal place, half up.
			if ((characteristicBytes[0] & 0x01) == 1)
			{
				nativeWeight = Unit.Weight.Pounds.convert(nativeWeight, Unit.Weight.Kilograms).setScale(1, RoundingMode.HALF_UP);
			}

			baseRecord.setWeight(nativeWeight);
			baseRecord.setTimestamp(timestamp);
		}
		else
		{
			Log.log("Unable to parse weight");
			// Returns null when the weight field cannot be read; the timestamp is then not set.
			return null;
		}

		return baseRecord;
	}

	/**
	 * Marks this controller as one that reads data rather than pairing.
	 */
	@Override
	protected BluetoothController.ControllerMode operation()
	{
		return BluetoothController.ControllerMode.READ;
	}
}
