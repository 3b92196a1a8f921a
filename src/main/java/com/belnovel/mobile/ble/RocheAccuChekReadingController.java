package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.ab;
import com.polidea.rxandroidble.z;

import java.util.concurrent.TimeUnit;

import rx.b.b_2;
import rx.b.g;
import rx.e_2;

class RocheAccuChekReadingController extends BLEGlucoseReadingController
{
	//delay before requesting measurement context notifications
	private static final long FIRST_DESCRIPTOR_DELAY = 700;

	@Override
	protected void setupFSM()
	{
		super.setupFSM();
		mFSM.getState("stateRequestNotifyMeasurementContext").setDelayBeforeAction(FIRST_DESCRIPTOR_DELAY);
	}

	@Override
	e_2<ab> prepareScan()
	{
		return super.createScanObservable()
				.d(1)
				.d(new g<ab, ab>()
				{
					@Override
					public ab call(final ab scanResult)
					{
						//use the bonded device in place of the scanned one
						final z bluetoothDevice = getFromBondedList();
						return new ab(bluetoothDevice, scanResult.b(), scanResult.c());
					}
				})
				.b(new b_2<ab>()
				{
					@Override
					public void call(final ab scanResult)
					{
						onPeripheralFound(scanResult.a(), scanResult.c());
					}
				}).b(getConnectionTimeoutInterval(), TimeUnit.SECONDS);
	}
}
