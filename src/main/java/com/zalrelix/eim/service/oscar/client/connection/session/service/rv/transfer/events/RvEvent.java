package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events;

/**
 * Something that happened in a rendezvous session.
 */
public class RvEvent
{
    public String toString()
    {
        return getClass().getSimpleName();
    }
}
