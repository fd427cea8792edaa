package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimMessage;

/**
 * Outgoing MESSAGE, sent with status OFFLINE so that the server keeps it when the recipient is
 * not logged in: 1 from, 5 to, 14 text (a buzz is the text BUZZ_TEXT), 97 UTF-8, 429 message id,
 * 450 attempt, 252 time to live in seconds.
 */
final class OfflineMessagePacket extends OutgoingPacket {

    static final String BUZZ_TEXT = "<ding>";

    OfflineMessagePacket(final long session, final YimMessage message, final int ttl) {
        super(session, ServiceCode.MESSAGE, PresenceStatus.OFFLINE, buildBody(message, ttl));
    }

    private static PairList buildBody(final YimMessage message, final int ttl) {
        final PairList body = newBody(7);
        body.add(1, message.getFrom());
        body.add(5, message.getTo());
        body.add(14, (YimMessage.MessageType.BUZZ == message.getType()) ? BUZZ_TEXT : message.getText());
        body.add(97, true);
        if (null != message.getUid()) {
            body.add(429, message.getUid());
        }
        body.add(450, message.getAttempt());
        if (ttl > 0) {
            body.add(252, ttl);
        }
        return body;
    }
}
