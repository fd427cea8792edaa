package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

/**
 * How a group of the stored list starts: its name.
 */
public final class SessionConfig
{
    private final String name;

    public SessionConfig(String name)
    {
        this.name = name;
    }

    /** The name the group starts with. */
    public String getName()
    {
        return name;
    }
}
