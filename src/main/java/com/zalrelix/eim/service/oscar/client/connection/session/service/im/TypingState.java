package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

/**
 * The typing notice states of ICBM 04/14, in wire order 0-2, and a closed window.
 */
public enum TypingState
{
    NO_TEXT, PAUSED, TYPING, WINDOW_CLOSED
}
