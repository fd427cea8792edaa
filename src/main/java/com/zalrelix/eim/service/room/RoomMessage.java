/*
 * Holds the text of a room message as given at construction and returns it unchanged; the text
 * cannot be changed later.
 */
package com.zalrelix.eim.service.room;

import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatMessage;

/**
 * A message said in a room.
 */
public class RoomMessage implements ChatMessage {

    private final String text;

    public RoomMessage(String pText) {
        text = pText;
    }

    @Override
    public String getText() {
        return text;
    }
}
