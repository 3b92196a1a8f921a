// Stand-in for the Samsung Health SDK's HealthConnectionErrorResult: why connecting to the host failed.
package com.samsung.android.sdk.healthdata;

public class HealthConnectionErrorResult {

    private final int errorCode;
    private final boolean resolution;

    public HealthConnectionErrorResult(int errorCode, boolean hasResolution) {
        this.errorCode = errorCode;
        this.resolution = hasResolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolution;
    }
}
