package com.ixtatix.instantphr.iphr;

import standin.KeyStoreStandIn;

/**
 * The app as Robolectric starts it for every test and for the start (Robolectric takes a Test-prefixed application
 * class in the same package in place of the manifest's): the device's key store is in place before onCreate reads it.
 */
public class TestPHRApplication extends PHRApplication {
    @Override
    public void onCreate() {
        KeyStoreStandIn.install();
        super.onCreate();
    }
}
