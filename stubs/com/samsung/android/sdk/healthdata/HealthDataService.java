// Stand-in for the Samsung Health SDK's HealthDataService: the SDK's entry point, initialized once with a context.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataService {

    public void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }
}
