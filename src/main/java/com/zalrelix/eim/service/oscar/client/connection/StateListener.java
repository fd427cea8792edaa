package com.zalrelix.eim.service.oscar.client.connection;

/**
 * Hears the state changes of a connection.
 */
public interface StateListener
{
    void stateChanged(StateEvent event);
}
