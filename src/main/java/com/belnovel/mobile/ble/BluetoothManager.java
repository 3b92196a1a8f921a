/*
 * Lazily builds one RxBleClient from the application context and hands that same client to every
 * caller.
 */
package com.belnovel.mobile.ble;

import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;

/**
 * Holds the one <code>RxBleClient</code> that every Bluetooth controller shares.
 */
class BluetoothManager
{
    private static BluetoothManager instance;

    private final RxBleClient client;

    private BluetoothManager(Context context)
    {
        client = RxBleClient.create(context.getApplicationContext());
    }

    /**
     * Only the first call's context is used; later ones are ignored.
     */
    static synchronized BluetoothManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new BluetoothManager(context);
        }

        return instance;
    }

    RxBleClient getClient()
    {
        return client;
    }
}
