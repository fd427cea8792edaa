/*
 * Reads an incoming AUTH_GETKEY in one pass over its pairs. It keeps the user (key 1), the auth
 * type (13) and the challenge (94), and logs every other key as unused. A field keeps its initial
 * null or -1 when its key is absent. A repeated key overwrites the earlier value.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

/**
 * Incoming AUTH_GETKEY: the server's challenge (94) for the login hash and the auth type (13).
 */
public final class AuthKeyResponse extends ParsedPacket {

    private YimUserUid user = null;
    private String challenge = null;
    /**
     * Stays -1 when key 13 is absent or, through getIntValueOr(-1), when its value is not a
     * number. No getter exposes it; toString is its only reader.
     */
    private int authType = -1;

    AuthKeyResponse(final IncomingPacket packet, final YimUidFactory factory) {
        super(EventType.AuthStage1, packet);
        for (Enumeration e = packet.enumerate(); e.hasMoreElements();) {
            final Packet.Pair pair = (Packet.Pair) e.nextElement();
            switch (pair.getKey()) {
            case 1:
                // The fallback is null, not the user read so far, so a later key 1 replaces the
                // earlier result.
                user = factory.tryCreateUid(pair.getValue(), null);
                break;
            case 13:
                authType = pair.getIntValueOr(-1);
                break;
            case 94:
                challenge = pair.getValue();
                break;
            default:
                logUnusedAttribute(pair);
            }
        }
    }

    @Override
    boolean accepts(final ServiceCode action) {
        return ServiceCode.AUTH_GETKEY == action;
    }

    public YimUserUid getUser() {
        return user;
    }

    public String getChallenge() {
        return challenge;
    }

    @Override
    public String toString() {
        return super.toString() + ", user=" + user + ", challenge=" + challenge + ", type=" + authType;
    }
}
