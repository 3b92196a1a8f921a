/*
 * Tracks Android bonding for a BLE device. An instance forwards each broadcast's action and
 * intent, with the device and connection it was built with, to its controller's
 * handlePairReceiver. The static asObservable instead emits the device once it is bonded. If
 * needed, it requests a bond and listens for bond-state and ACL-disconnect broadcasts for that
 * device only.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.BelnovelMobile;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

class RxBondReceiver extends BroadcastReceiver {

    private BluetoothController controller;
    private RxBleDevice device;
    private RxBleConnection gatt;

    public RxBondReceiver(BluetoothController controller, RxBleDevice device, RxBleConnection gatt) {
        this.controller = controller;
        this.device = device;
        this.gatt = gatt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        controller.handlePairReceiver(device, gatt, action, intent);
    }


    static Observable<RxBleDevice> asObservable(RxBleDevice device) {
        // An already bonded device is emitted at once, with no receiver registered and no
        // createBond call.
        if (device.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED)
            return Observable.just(device);

        return Observable.create(new Observable.OnSubscribe<RxBleDevice>() {
            @Override
            public void call(final Subscriber<? super RxBleDevice> subscriber) {
                // Nothing is registered or requested if the subscriber has already unsubscribed.
                if (!subscriber.isUnsubscribed()) {
                    final BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                            // Broadcasts for other devices are ignored; the address must equal
                            // this device's MAC string exactly.
                            if (bluetoothDevice != null && bluetoothDevice.getAddress().equals( device.getMacAddress())) {
                                switch(intent.getAction()) {
                                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                                        // A missing bond-state extra defaults to ERROR, which
                                        // matches neither branch, so that broadcast is ignored, as
                                        // is BOND_BONDING.
                                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                                        // BOND_BONDED emits the device and completes; BOND_NONE
                                        // fails the stream with PairingFailure.
                                        if (bondState == BluetoothDevice.BOND_BONDED) {
                                            subscriber.onNext(device);
                                            subscriber.onCompleted();
                                        }
                                        else if (bondState == BluetoothDevice.BOND_NONE)
                                            subscriber.onError(new RxBleException(BluetoothPeripheralController.BluetoothError.PairingFailure));
                                        break;
                                    // Losing the link while waiting is also reported as
                                    // PairingFailure.
                                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                                        subscriber.onError(new RxBleException(BluetoothPeripheralController.BluetoothError.PairingFailure));
                                        break;
                                }
                            }
                        }
                    };

                    // Unsubscribing unregisters the receiver from the application context.
                    subscriber.add(Subscriptions.create(new Action0() {
                        @Override
                        public void call() {
                            BelnovelMobile.getApplicationContext().unregisterReceiver(receiver);
                        }
                    }));

                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    // The receiver is registered before createBond, so no bond-state broadcast
                    // caused by the request is missed.
                    BelnovelMobile.getApplicationContext().registerReceiver(
                            receiver,
                            filter
                    );

                    device.getBluetoothDevice().createBond();
                }
            }
        });
    }
}
