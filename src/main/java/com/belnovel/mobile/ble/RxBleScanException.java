package com.belnovel.mobile.ble;

class RxBleScanException extends Throwable {

    private int statusCode;

    /**
     * Standard constructor
     *
     * @param message  Error message
     * @param statusCode Status code identifying the error
     */
    RxBleScanException(String message, int statusCode) {

        super(message);

        this.statusCode = statusCode;
    }

    public int getStatusCode() {

        return statusCode;
    }
}
