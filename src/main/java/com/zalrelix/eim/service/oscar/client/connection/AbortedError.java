package com.zalrelix.eim.service.oscar.client.connection;

/**
 * The login was given up by the client before it completed.
 */
public final class AbortedError extends ConnectionError
{
    public String toString()
    {
        return "AbortedError";
    }
}
