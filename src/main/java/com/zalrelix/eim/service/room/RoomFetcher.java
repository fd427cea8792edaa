package com.zalrelix.eim.service.room;

import com.zalrelix.eim.service.oscar.protocol.snac.chat.ContentBlock;

/**
 * Turns a room's content blocks into messages and texts into content blocks.
 */
public interface RoomFetcher {

    RoomMessage createRoomMessage(ChatRoom pPoll, Participant pParticipant, ContentBlock pContentBlock);

    ContentBlock fetchRoom(String pRoomName) throws RoomException;
}
