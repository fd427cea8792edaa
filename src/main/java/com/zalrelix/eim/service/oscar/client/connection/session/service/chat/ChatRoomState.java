package com.zalrelix.eim.service.oscar.client.connection.session.service.chat;

/**
 * The states of a chat room session.
 */
public enum ChatRoomState
{
    INITIALIZING, CONNECTING, INROOM, FAILED, CLOSED, CLOSED_ON_PURPOSE
}
