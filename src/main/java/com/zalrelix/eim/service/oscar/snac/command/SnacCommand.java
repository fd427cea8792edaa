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

    /** Writes the command's body; an empty body writes nothing. */
    public void writeBody(OutputStream out) throws IOException
    {
    }

    /**
     * Writes all that follows the SNAC header: the body, or for a family that wraps its commands
     * (ICQ meta) the wrapper around it.
     */
    public void writeData(OutputStream out) throws IOException
    {
        writeBody(out);
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[" + Integer.toHexString(family) + "/" + Integer.toHexString(subtype) + "]";
    }
}
