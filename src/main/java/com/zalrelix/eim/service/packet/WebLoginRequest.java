package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Outgoing AUTH_LOGIN: the owner, the hash made from the HTTP login's crumb and the server's
 * challenge (307), and the client version (244 number, 135 text).
 */
final class WebLoginRequest extends OutgoingPacket {

    WebLoginRequest(final long session, final long appVersion, final String appVersionStr, final YimUserUid user,
                    final LoginMode mode, final String authSession) {
        super(session, ServiceCode.AUTH_LOGIN, mode.getStatus(), buildBody(appVersion, appVersionStr, user, authSession));
    }

    private static PairList buildBody(final long appVersion, final String appVersionStr, final YimUserUid user,
                                      final String authSession) {
        final PairList body = newBody(6);
        body.add(1, user);
        body.add(0, user);
        body.add(307, authSession);
        body.add(244, appVersion);
        body.add(2, user);
        body.add(135, appVersionStr);
        return body;
    }
}
