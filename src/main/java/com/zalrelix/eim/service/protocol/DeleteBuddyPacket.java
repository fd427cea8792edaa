/*
 * Builds a remove-contact request: "delbuddy" first, then the session key and the escaped profile
 * ID.
 */
package com.zalrelix.eim.service.protocol;

class DeleteBuddyPacket extends BasePacket {
   DeleteBuddyPacket(int sessionKey, String profileId) {
      this.putEscaped("delbuddy", "");
      this.putInt("sesskey", sessionKey);
      this.putEscaped("delprofileid", profileId);
   }
}
