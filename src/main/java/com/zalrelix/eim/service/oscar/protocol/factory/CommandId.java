package com.zalrelix.eim.service.oscar.protocol.factory;

/**
 * A SNAC family and subtype pair, the key under which a command factory is registered.
 */
public final class CommandId
{
    private final int family;
    private final int subtype;

    public CommandId(int family, int subtype)
    {
        this.family = family;
        this.subtype = subtype;
    }

    public int getFamily()
    {
        return family;
    }

    public int getSubtype()
    {
        return subtype;
    }

    public boolean equals(Object other)
    {
        return other instanceof CommandId && ((CommandId) other).family == family && ((CommandId) other).subtype == subtype;
    }

    public int hashCode()
    {
        return (family << 16) | subtype;
    }
}
