/*
 * An immutable record of one transition of a connection, from oldState to newState, with an
 * optional error.
 */
package com.zalrelix.eim.service.oscar.client.connection;

/**
 * A connection moved to a new state; a FAILED or DISCONNECTED state carries its error.
 */
public final class StateEvent
{
    private final OscarConnection connection;
    private final State oldState;
    private final State newState;
    private final ConnectionError error;

    public StateEvent(OscarConnection connection, State oldState, State newState, ConnectionError error)
    {
        this.connection = connection;
        this.oldState = oldState;
        this.newState = newState;
        this.error = error;
    }

    public OscarConnection getConnection()
    {
        return connection;
    }

    public State getNewState()
    {
        return newState;
    }

    public ConnectionError getError()
    {
        return error;
    }

    public String toString()
    {
        // oldState has no getter and appears only here. An example output is "StateEvent[ONLINE ->
        // DISCONNECTED x]", where x is the error's own text; the error part is omitted when it is
        // null.
        return "StateEvent[" + oldState + " -> " + newState + (error != null ? " " + error : "") + "]";
    }
}
