/*
 * Builds the outgoing PICTURE_UPDATE packet, always sent with status AVAILABLE.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUserUid;

final class PictureUpdatePacket extends OutgoingPacket {
  PictureUpdatePacket(long session, YimUserUid myUid, YimUserUid recipientUid, boolean asRealDisplayPicture) {
    super(session, ServiceCode.PICTURE_UPDATE, PresenceStatus.AVAILABLE, buildPictureUpdateBody(myUid, recipientUid, asRealDisplayPicture));
  }
  
  /**
   * Key 5 goes through PairList.add, so a non-YIM recipient also adds a 241 pair, making four
   * pairs despite capacity 3; key 206 is 2 when asRealDisplayPicture is true, else 0.
   */
  private static PairList buildPictureUpdateBody(YimUserUid myUid, YimUserUid recipientUid, boolean asRealDisplayPicture) {
    PairList body = newBody(3);
    body.add(1, myUid);
    body.add(5, recipientUid);
    body.add(206, asRealDisplayPicture ? 2 : 0);
    return body;
  }
}
