package com.zalrelix.eim.service.oscar.snac.command;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A SNAC command: family and subtype, and a body that the subclass writes. Commands read from the
 * server are built from their packet by a command factory.
 */
public abstract class SnacCommand
{
    private final int family;
    private final int subtype;

    protected SnacCommand(int family, int subtype)
    {
        this.family = family;
        this.subtype = subtype;
    }

    public final int getFamily()
    {
        return family;
    }

    public final int getSubtype()
    {
        return subtype;
    }

    /** Writes the body after the SNAC header; an empty body writes nothing. */
    public void writeBody(OutputStream out) throws IOException
    {
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[" + Integer.toHexString(family) + "/" + Integer.toHexString(subtype) + "]";
    }
}
