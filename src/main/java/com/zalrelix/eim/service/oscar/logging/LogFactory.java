package com.zalrelix.eim.service.oscar.logging;

/**
 * Hands out the named loggers of the OSCAR client library.
 */
public final class LogFactory
{
    private LogFactory()
    {
    }

    public static Log getLogger(String name)
    {
        return new Log(name);
    }
}
