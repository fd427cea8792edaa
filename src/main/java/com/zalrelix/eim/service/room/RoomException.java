/*
 * Checked exception for room operations; RoomFetcher.fetchRoom may throw it, and ChatRoom.join and
 * RoomSession.sendRoomMessage pass it on.
 */
package com.zalrelix.eim.service.room;

public class RoomException extends Exception {

    public RoomException() {
        super();
    }
    
    public RoomException(String pMessage) {
        super(pMessage);
    }
    
    public RoomException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
    
    public RoomException(Throwable pCause) {
        super(pCause);
    }
}
