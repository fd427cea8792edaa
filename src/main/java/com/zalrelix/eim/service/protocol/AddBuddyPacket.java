/*
 * Builds an add-contact request: "addbuddy" leads the fields, followed by the session key, the
 * escaped contact ID and an empty reason.
 */
package com.zalrelix.eim.service.protocol;

class AddBuddyPacket extends BasePacket {
   AddBuddyPacket(int sessionKey, String contactID) {
      // A null contactID fails here with a NullPointerException naming it, before any field is
      // stored.
      if (null == contactID) {
         throw new NullPointerException("contactID");
      } else {
         this.putEscaped("addbuddy", "");
         this.putInt("sesskey", sessionKey);
         this.putEscaped("newprofileid", contactID);
         this.putEscaped("reason", "");
      }
   }
}
