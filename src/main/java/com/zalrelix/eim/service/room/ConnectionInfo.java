/*
 * Holds, unchanged, the values used for a room connection: user, room identifier, name, secret
 * key, login cookie, profile, certificate and session. Every field is final and set only by the
 * constructor. The getters return the stored references, and the constructor checks nothing for
 * null.
 */
package com.zalrelix.eim.service.room;

import com.zalrelix.eim.service.im.client.ScreenName;
import com.zalrelix.eim.service.im.protocol.LoginCookie;
import com.zalrelix.eim.service.im.protocol.auth.SessionInfo;
import com.zalrelix.eim.service.im.protocol.snac.RoomIdentifier;

import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

public class ConnectionInfo {
    
    private final ScreenName handle;
    private final RoomIdentifier profile;
    private final String name;
    private final SecretKey secretKey;
    private final LoginCookie roomInfo;
    private final Profile listener;
    private final X509Certificate certificate;
    private final SessionInfo session;
    
    /**
     * The session is the first argument even though it is the last field declared, so callers must
     * pass it first.
     */
    public ConnectionInfo(SessionInfo pSession, ScreenName pScreenName,
            RoomIdentifier pRoomProfile, String pRoomName, SecretKey pSecretKey,
            LoginCookie pRoomInfo, Profile pListener, X509Certificate pCertificate) {
        session = pSession;
        handle = pScreenName;
        profile = pRoomProfile;
        name = pRoomName;
        secretKey = pSecretKey;
        roomInfo = pRoomInfo;
        listener = pListener;
        certificate = pCertificate;
    }
    
    public ScreenName getUser() {
        return handle;
    }

    public RoomIdentifier getProfile() {
        return profile;
    }

    public String getName() {
        return name;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
    
    /**
     * Despite the getter's name, this returns the LoginCookie passed to the constructor as
     * pRoomInfo.
     */
    public LoginCookie getRoomInfo() {
        return roomInfo;
    }

    /**
     * Returns the Profile passed to the constructor as pListener.
     */
    public Profile getListener() {
        return listener;
    }    

    public SessionInfo getSession() {
        return session;
    }

}
