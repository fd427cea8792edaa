/*
 * Outgoing packet with a caller-chosen action and status, whose body is a single key 0 username
 * pair.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

public class UserIdPacket extends OutgoingPacket {
  UserIdPacket(long session, ServiceCode action, PresenceStatus state, YimUserUid uid) {
    super(session, action, state, buildUidBody(uid));
  }
  
  private static final PairList buildUidBody (YimUserUid uid) {
    PairList body = newBody(2);
    // Key 0 is neither 5 nor 7, so no protocol pair is added.
    body.add(0, uid);
    return body;
  }
}
