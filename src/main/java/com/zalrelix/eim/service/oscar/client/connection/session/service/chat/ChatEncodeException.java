package com.zalrelix.eim.service.oscar.client.connection.session.service.chat;

/**
 * A chat message could not be encoded for the room.
 */
public class ChatEncodeException extends Exception
{
    public ChatEncodeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
