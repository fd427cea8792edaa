package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events;

/**
 * The transfer was cancelled.
 */
public class CancelEvent extends RvEvent
{
}
