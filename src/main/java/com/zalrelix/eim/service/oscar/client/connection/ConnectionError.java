package com.zalrelix.eim.service.oscar.client.connection;

/**
 * Why a connection ended.
 */
public abstract class ConnectionError
{
}
