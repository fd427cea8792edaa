package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

/**
 * Hears the rendezvous sessions buddies propose.
 */
public interface RvListener
{
    void onEvent(RvConnectionManager manager, RvConnection connection);
}
