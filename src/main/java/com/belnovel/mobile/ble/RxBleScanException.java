package com.belnovel.mobile.ble;

class RxBleScanException extends Throwable {

    private int statusCode;

    /**
     * Standard constructor
     *
     * @param message  Error message
     * @param httpCode Status code identifying the error
     */
    RxBleScanException(String message, int httpCode) {

        super(message);

        statusCode = httpCode;
    }

    public int getStatusCode() {

        return statusCode;
    }
}
