package com.zalrelix.eim.service.oscar.client.connection.session.service.chat;

/**
 * A message said in a chat room.
 */
public interface ChatMessage
{
    String getText();
}
