/*
 * Builds a group-rename event from an incoming packet by scanning every pair once and keeping the
 * old group, new group and recipient it finds. Any of the three may stay null, which hasBothGroups
 * reports.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

public final class GroupRenamePacket extends ParsedPacket implements RecipientHolder {
  private Group groupOld = null;
  private ContactId groupNew = null;
  private YimUserUid recipient = null;
  
  GroupRenamePacket (IncomingPacket p, YimUidFactory uidFactory) {
    super(EventType.GroupRename, p);
    for (Enumeration en = p.getPairs(); en.hasMoreElements(); ) {
      Packet.Pair pair = (Packet.Pair) en.nextElement();
      switch (pair.getKey()) {
        case 1:
          // The recipient found so far is passed along with each key 1 value.
          recipient = uidFactory.tryCreateUid(pair.getValue(), recipient);
          break;
        
        // Keys 36 and 67 both feed the old group, and 37 and 65 the new one; the old side resolves
        // to a Group, the new side only to a ContactId.
        case 36:
        case 67:
          groupOld = uidFactory.groupOrDefault(pair.getValue(), groupOld);
          break;
          
        case 37:
        case 65:
          groupNew = uidFactory.contactOrDefault(pair.getValue(), groupNew);
          break;
          
        // Other keys are only logged, and only when logUnusedEnabled is set.
        default:
          if (logUnusedEnabled) logUnusedAttribute(pair);
          break;
      }
    }
  }
  
  boolean accepts(ServiceCode action) {
    return ServiceCode.GROUPRENAME==action || ServiceCode.GOTGROUPRENAME==action;
  }
  
  public boolean hasBothGroups () {
    return null!=groupOld && null!=groupNew;
  }

  public Group getGroupOld() {
    return groupOld;
  }
  
  public ContactId getGroupNew() {
    return groupNew;
  }
  
  public YimUserUid getRecipient() {
    return recipient;
  }

  public String toString() {
    return super.toString() + "\nGroupOld='" + groupOld + "', GroupNew='" + groupNew + "', Recipient=" + recipient;
  }
}
