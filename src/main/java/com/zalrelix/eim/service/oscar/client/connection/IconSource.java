package com.zalrelix.eim.service.oscar.client.connection;

/**
 * Where buddy icon notices come from.
 */
public interface IconSource
{
}
