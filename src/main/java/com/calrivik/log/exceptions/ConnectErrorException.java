package com.calrivik.log.exceptions;

/** An upload to the collector failed. */
public class ConnectErrorException extends Exception {
    public ConnectErrorException(Throwable cause) {
        super(cause);
    }
}
