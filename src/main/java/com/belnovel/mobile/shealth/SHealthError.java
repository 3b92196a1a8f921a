package com.belnovel.mobile.shealth;

/**
 * Errors the {@link SHealthService} reports to the app through {@link SHealthProxy}.
 */
public enum SHealthError {
    /** A requested data type is not one this SDK can read */
    INVALID_DATA_TYPE,
    /** Connecting to Samsung Health failed; the person was sent where it can be resolved */
    RESOLVING_CONNECTION_FAILED,
    /** Connecting to Samsung Health failed */
    CONNECTION_FAILED
}
