/*
 * Adjusts the inherited glucose reading flow for Roche Accu-Chek meters in two ways. It delays the
 * measurement-context notification request by 700 ms. Its scan also keeps only the first result,
 * swaps that result's device for one taken from the bonded list, and reports it through
 * onPeripheralFound. If no result arrives within the connection timeout, the scan fails.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.concurrent.TimeUnit;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;

class RocheAccuChekReadingController extends BLEGlucoseReadingController
{
	//delay before requesting measurement context notifications
	private static final long FIRST_DESCRIPTOR_DELAY = 700;

	@Override
	protected void setupFSM()
	{
		// The parent builds the state machine first, so the named state exists before its delay is
		// set.
		super.setupFSM();
		mFSM.getState("stateRequestNotifyMeasurementContext").setDelayBeforeAction(FIRST_DESCRIPTOR_DELAY);
	}

	@Override
	Observable<RxBleScanResult> prepareScan()
	{
		// take(1) ends the scan after the first result, so only one device is ever handed on.
		return super.createScanObservable()
				.take(1)
				.map(new Func1<RxBleScanResult, RxBleScanResult>()
				{
					@Override
					public RxBleScanResult call(final RxBleScanResult scanResult)
					{
						//use the bonded device in place of the scanned one
						final RxBleDevice bluetoothDevice = getFromBondedList();
						return new RxBleScanResult(bluetoothDevice, scanResult.getRssi(), scanResult.getScanRecord());
					}
				})
				.doOnNext(new Action1<RxBleScanResult>()
				{
					@Override
					public void call(final RxBleScanResult scanResult)
					{
						onPeripheralFound(scanResult.getBleDevice(), scanResult.getScanRecord());
					}
				}).timeout(getConnectionTimeoutInterval(), TimeUnit.SECONDS);
	}
}
