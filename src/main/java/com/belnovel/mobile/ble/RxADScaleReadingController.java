package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.aa;
import com.polidea.rxandroidble.y;
import com.polidea.rxandroidble.z;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import rx.b.a_2;
import rx.b.g;
import rx.e_2;

class RxADScaleReadingController extends RxBaseADController
{

	@Override
	e_2<Record> prepareRxConnection(final z device)
	{
		return connectRxGatt(device, false).c(new g<y, e_2<byte[]>>()
		{
			@Override
			public e_2<byte[]> call(final y connection)
			{
				return discoverRxServices(device, connection).c(new g<aa, e_2<byte[]>>()
				{
					@Override
					public e_2<byte[]> call(final aa aaVoid)
					{
						return writeTime(device, connection);
					}
				}).c(new g<byte[], e_2<byte[]>>()
				{
					@Override
					public e_2<byte[]> call(final byte[] bytes)
					{
						return subscribeForReadings(device, connection);
					}
				});
			}

		}).b(new g<byte[], Boolean>()
		{
			@Override
			public Boolean call(final byte[] bytes)
			{
				return isValidBytes(bytes);
			}
		}).d(new g<byte[], Record>()
		{
			@Override
			public Record call(final byte[] bytes)
			{
				return parseRecord(bytes);
			}
		}).b(new g<Record, Boolean>()
		{
			@Override
			public Boolean call(final Record record)
			{
				return isValidRecord(record);
			}
		}).g().a(new a_2()
		{
			@Override
			public void call()
			{
				triggerDisconnect();
			}
		}).f(this.disconnectSubject);
	}

	@Override
	Record parseRecord(final byte[] characteristicBytes)
	{
		final Weight baseRecord = new Weight(bluetoothPeripheral);

		final Date timestamp = BLEStandard.DateTime.parse(0x03, characteristicBytes);
		final BigDecimal weight = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicBytes, 0x22, 1);

		if (weight != null)
		{
			BigDecimal nativeWeight = weight.movePointLeft(1);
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
			return null;
		}

		return baseRecord;
	}

	@Override
	protected BluetoothController.ControllerMode operation()
	{
		return BluetoothController.ControllerMode.READ;
	}
}
