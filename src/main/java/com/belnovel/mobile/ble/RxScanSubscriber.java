/*
 * Wraps a Nordic BluetoothLeScannerCompat scan as an RxJava Observable of ScanResult. Each
 * subscription creates a callback that forwards single and batched results and turns a scan
 * failure into an RxBleScanException. It then starts the scan with an optional service-UUID filter
 * taken from the peripheral. The scan is stopped when the subscriber unsubscribes.
 */
package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

class RxScanSubscriber implements Observable.OnSubscribe<ScanResult> {

    private final BluetoothPeripheral peripheral;
    private BluetoothLeScannerCompat scanner;
    private ScanSettings scanSettings;
    /**
     * Holds the callback of the latest subscription; stopScan passes this same instance to the
     * scanner.
     */
    private ScanCallback scanCallback;

    RxScanSubscriber(BluetoothLeScannerCompat scanner, BluetoothPeripheral peripheral, ScanSettings scanSettings) {
        this.scanner = scanner;
        this.peripheral = peripheral;
        this.scanSettings = scanSettings;
    }

    @Override
    public void call(final Subscriber<? super ScanResult> subscriber) {
        if (!subscriber.isUnsubscribed()) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    RxScanSubscriber.this.onNext(subscriber, result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batched results are forwarded one at a time in list order.
                    for (ScanResult result: results) {
                        RxScanSubscriber.this.onNext(subscriber, result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The error code goes into both the message and the exception, e.g. code 2
                    // gives "Error code : 2".
                    subscriber.onError(new RxBleScanException("Error code : " + errorCode, errorCode));
                }
            };

            subscriber.add(Subscriptions.create(new Action0() {
                @Override
                public void call() {
                    // An exception while stopping is passed on only if the subscriber is still
                    // subscribed; otherwise it is dropped.
                    try {
                        RxScanSubscriber.this.stopScan();
                    }
                    catch (Exception e) {
                        if (!subscriber.isUnsubscribed())
                            subscriber.onError(e);
                    }
                }
            }));

            scanner.startScan(createFilters(peripheral), scanSettings, scanCallback);
        }
    }

    private void onNext(Subscriber<? super ScanResult> subscriber, ScanResult result) {
        // Results arriving after unsubscription are dropped.
        if (!subscriber.isUnsubscribed())
            subscriber.onNext(result);
    }

    // If peripheral has a broadcasting UUID, we will build a filter for it
    // otherwise, filters will return empty list and search will be unfiltered
    private List<ScanFilter> createFilters(BluetoothPeripheral peripheral) {
        List<ScanFilter> filters = new ArrayList<>();

        if (peripheral.getBroadcastingServiceUUID() == null
                || peripheral.getBroadcastingServiceUUID().isEmpty())
            return filters;

        // A four-character value is taken as a 16-bit code and expanded; any other length must be
        // a full UUID string, or ParcelUuid.fromString throws IllegalArgumentException.
        ParcelUuid parcelUuid =
                peripheral.getBroadcastingServiceUUID().length() == 4 ?
                CompatBluetoothUuid.getParcelUUIDfrom16BitCode(peripheral.getBroadcastingServiceUUID()) :
                ParcelUuid.fromString(peripheral.getBroadcastingServiceUUID());

        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(parcelUuid)
                .build();
        filters.add(filter);

        return filters;
    }

    private void stopScan() {
        // Locking on this instance makes concurrent stop requests run one after another.
        synchronized (this) {
            scanner.stopScan(scanCallback);
        }
    }
}
