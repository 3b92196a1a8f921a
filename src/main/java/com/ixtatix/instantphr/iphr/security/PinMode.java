package com.ixtatix.instantphr.iphr.security;

/**
 * Modes for the PIN manager.
 */
public enum PinMode {
    //Normal mode, simple to validate the pin.
    VALIDATIONMODE,
    //Used to create a new pin.
    CHANGEPASSWORD
}
