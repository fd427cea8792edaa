/*
 * Builds a logout request that holds only the session key.
 */
package com.zalrelix.eim.service.protocol;

class LogoutPacket extends BasePacket {
   LogoutPacket(int sessionKey) {
      this.putEscaped("logout", "");
      this.putInt("sesskey", sessionKey);
   }
}
