package com.zalrelix.eim.service.buddy;

/**
 * A protocol error of the MySpace session: a packet that cannot be built, sent or understood.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
