package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events;

/**
 * The session exchanged a protocol message.
 */
public class ProtocolEvent extends RvEvent
{
}
