package com.zalrelix.eim.service.http;

/**
 * Class the signals a problem with an HTTP proxy gateway
 */
public final class HttpException extends Exception
{
    /**
     * Constructs an {@code HttpException} with a detailed message
     * 
     * @param message
     *            The detailed message
     */
    HttpException(final String message)
    {
        super(message);
    }

    /**
     * Constructs an {@code HttpException} with a cause
     * 
     * @param cause
     *            The cause
     */
    HttpException(final Throwable cause)
    {
        // The implicit no-arg super() leaves getMessage() null; the cause carries the detail.
        initCause(cause);
    }
}
