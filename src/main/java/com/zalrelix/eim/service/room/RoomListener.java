package com.zalrelix.eim.service.room;

import java.util.Set;

/**
 * Hears a ChatRoom: members joined or left (sets of Participant) and messages.
 */
public interface RoomListener {

    void membersJoined(ChatRoom pRoom, Set pJoiners);

    void membersLeft(ChatRoom pRoom, Set pLeavers);

    void messageReceived(ChatRoom pRoom, Participant pSender, RoomMessage pMessage);
}
