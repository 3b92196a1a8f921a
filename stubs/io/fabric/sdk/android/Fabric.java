/*
 * Stand-in for Fabric (not served by Maven Central): with() takes the kits to start and does nothing else; no crash
 * report leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
