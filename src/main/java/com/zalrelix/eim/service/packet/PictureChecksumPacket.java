/*
 * Reads a picture checksum notice: who sent it, to whom, and the checksum, wrapped in a
 * PictureShare that updateDescriptor can later merge with more details.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.service.yim.PictureShare;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

public final class PictureChecksumPacket extends ParsedPacket implements RecipientHolder {
  private final YimUserUid sender;
  private YimUserUid recipient = null;
  private PictureShare descriptor = null;
  
  PictureChecksumPacket (IncomingPacket p, YimUidFactory uidFactory) throws ProtocolException2 {
    super(EventType.PictureChecksum, p);
    String uid = null;
    String checksum = null;
    // Used as the sender's protocol number when key 241 is absent or unparsable.
    int protoNumber = uidFactory.getMinAttempt();
    for (Enumeration en = p.getPairs(); en.hasMoreElements(); ) {
      Packet.Pair pair = (Packet.Pair) en.nextElement();
      switch (pair.getKey()) {
        case 4: uid = pair.getValue(); break;
        case 5: recipient = uidFactory.tryCreateUid(pair.getValue(), recipient); break;
        case 241: protoNumber = pair.getIntValueOr(protoNumber); break;
        case 192: checksum = pair.getValue(); break;
        default:
          if (logUnusedEnabled) logUnusedAttribute(pair);
          break;
      }
    }

    // The sender is resolved after the loop, so keys 4 and 241 may come in any order; this happens
    // before the checksum check.
    sender = uidFactory.createUidWithProtocol(uid, protoNumber);
    // A packet without key 192 is rejected with ProtocolException2.
    if (null==checksum) {
      throw new ProtocolException2("Checksum is not defined");
    }
    // Share type 2 with a null path, since only the checksum comes from this packet.
    this.descriptor = new PictureShare(2, checksum, null);
  }
  
  boolean accepts(ServiceCode action) {
    return ServiceCode.PICTURE_CHECKSUM==action;
  }

  public YimUserUid getRecipient() {
    return recipient;
  }
  
  public User getSender() {
    return sender;
  }

  public PictureShare getDescriptor() {
    return descriptor;
  }
  
  public void updateDescriptor (PictureShare share) {
    // Replaces the descriptor with the merge result; descriptor is set in the constructor, so it
    // is not null here.
    this.descriptor = descriptor.merge(share);
  }

  public String toString() {
    return super.toString() + "\nsender=" + sender + ", recipient=" + recipient + ", descriptor='" + descriptor;
  }
}
