package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

/**
 * A message to send; the server acknowledges it when requestAck is set.
 */
public final class OutgoingImMessage extends ImMessage
{
    private final boolean requestAck;

    public OutgoingImMessage(String text, int format, boolean autoResponse, boolean requestAck)
    {
        super(text, format, autoResponse);
        this.requestAck = requestAck;
    }

    public boolean isRequestAck()
    {
        return requestAck;
    }
}
