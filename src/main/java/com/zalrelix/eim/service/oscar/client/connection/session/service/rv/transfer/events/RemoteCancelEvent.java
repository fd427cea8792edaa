package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events;

/**
 * The buddy cancelled or declined the transfer.
 */
public class RemoteCancelEvent extends RvEvent
{
}
