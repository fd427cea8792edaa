package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.events;

/**
 * The transfer was cancelled here.
 */
public class LocalCancelEvent extends RvEvent
{
}
