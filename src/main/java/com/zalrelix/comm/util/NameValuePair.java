package com.zalrelix.comm.util;

/**
 * A name with its value, such as an HTTP header.
 */
public class NameValuePair
{
    private final String name;
    private final String value;

    public NameValuePair( final String name, final String value )
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        return name + ": " + value; //$NON-NLS-1$
    }
}
