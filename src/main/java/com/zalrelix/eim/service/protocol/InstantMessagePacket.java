/*
 * Builds a buddy message. bm holds the type's numeric code via MessageType.toString, t the escaped
 * profile ID, cv the client version and msg the escaped text.
 */
package com.zalrelix.eim.service.protocol;

class InstantMessagePacket extends BasePacket {
   InstantMessagePacket(MessageType messageType, int sessionKey,
         String profileId, int clientVersion, String messageText) {
      this.putEscaped("bm", messageType.toString());
      this.putInt("sesskey", sessionKey);
      this.putEscaped("t", profileId);
      this.putInt("cv", clientVersion);
      this.putEscaped("msg", messageText);
   }
}
