/*
 * Builds the login request. login2 carries the auth algorithm, and the response bytes go in
 * unescaped via putBytes. reconn, status and id are fixed at 0, 100 and 1.
 */
package com.zalrelix.eim.service.protocol;

class LoginPacket extends BasePacket {
   LoginPacket(String profileId, byte[] response, int authAlg,
         int clientVersion, int langId, String imLang) {
      this.putInt("login2", authAlg);
      this.putEscaped("username", profileId);
      this.putBytes("response", response);
      this.putInt("clientver", clientVersion);
      this.putInt("langid", langId);
      this.putEscaped("imlang", imLang);
      this.putInt("reconn", 0);
      this.putInt("status", 100);
      this.putInt("id", 1);
   }
}
