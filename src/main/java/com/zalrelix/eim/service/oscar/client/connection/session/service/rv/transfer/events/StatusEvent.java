package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events;

/**
 * The session reports its status.
 */
public class StatusEvent extends RvEvent
{
}
