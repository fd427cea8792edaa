/*
 * Implements RoomFetcher for a ChatRoom by converting between content blocks and text. Incoming
 * blocks are decoded by the encoding name they carry. Outgoing text is encoded as UTF-16BE and
 * labelled unicode-2-0.
 */
package com.zalrelix.eim.service.room;

import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.protocol.snac.chat.ContentBlock;
import com.zalrelix.eim.util.tools.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

public class RoomConnector implements RoomFetcher {
    
    private OscarConnection server;
    private ChatRoom handle;
    private SecretKey key;
    private SecureRandom random = new SecureRandom();

    public RoomConnector(OscarConnection pConnection,
            ChatRoom pChatRoom, SecretKey pSecretKey) {
        server = pConnection;
        handle = pChatRoom;
        key = pSecretKey;
    }
    
    @Override
    public RoomMessage createRoomMessage(ChatRoom pPoll, Participant pParticipant, ContentBlock pContentBlock) {
        
        String text = StringUtil.decode(pContentBlock.getEncoding(),pContentBlock.getBytes());

        // The decoded text becomes the whole RoomMessage; nothing from the sender or the room is
        // added to it.
        RoomMessage answer = new RoomMessage(text);
        
        return answer;
    }

    @Override
    public ContentBlock fetchRoom(String pRoomName) throws RoomException {
        // The reverse of createRoomMessage: the text in a charset that holds every character.
        return new ContentBlock("unicode-2-0", pRoomName.getBytes(StandardCharsets.UTF_16BE));
    }

}
