/*
 * Kinds of events that parsed packets and internal events report. ParsedPacket refuses a null
 * type, and the parsers shown here pick the auth, file-transfer and conference constants from
 * packet state and codes.
 */
package com.zalrelix.eim.service.packet;

public enum EventType {

    AuthStage1,
    Login, 
    LoginFailed,
    Disconnect,
    InitSession,
    Settings,
    
    StateUpdateUser,
    StateUpdateOwner,
    ContactList,
    Ping,
    NewEmail,
    Notification,
    Message,
    ContactAdd,
    ContactRemove,
    ContactMove,
    ContactIgnore,
    GroupRename,
    UserAuthAccept,
    UserAuthDecline,
    UserAuthRequest,
    PictureUserUpdate,
    PictureOwnerRequest,
    PictureOwnerUpdate,
    
    PictureChecksum,
    PictureStatusUpdate,
    
    ABOwnerUpdate,
    ABUserRequest,
    ABUserUpdate,
    DetailsUpdate,
    
    FileOwnerUploaded,
    FTSessionReceive,
    FileInfoP2P,
    FTFileReceive,
    FTFileAccepted,
    FTFileAcceptedNext,
    FTSessionCancelled,
    FTSessionAccepted,
    FTSessionRejected,
    FTSessionError,    
    CheckPeer2Peer,
    
    ConferenceInvite,
    ConferenceInviteOther,
    ConferenceDecline,
    ConferenceMessage,
    ConferenceLogin,
    ConferenceLogout,
    Error;
    
    /**
     * Returns a separate copy, so callers may change the array without affecting the constants or
     * later calls.
     */
    public final static EventType[] copyValues() {
        return values().clone();
    }
    
    /**
     * Names must match a constant exactly, case included. Enum.valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException for null.
     */
    public static EventType fromName(String name) {
        return Enum.valueOf(EventType.class, name);
    }
}
