package com.zalrelix.eim.service.oscar.client.connection;

/**
 * The stages of an OSCAR session, in order; a session ends in FAILED (the login did not complete)
 * or DISCONNECTED (a session that was online closed).
 */
public enum State
{
    NOT_CONNECTED, CONNECTING_AUTH, AUTHORIZING, CONNECTING, SIGNING_ON, ONLINE, FAILED, DISCONNECTED
}
