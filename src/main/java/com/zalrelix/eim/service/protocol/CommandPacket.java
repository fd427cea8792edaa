/*
 * Builds a persistent command request carrying the session key, command, dsn, lid, a fresh request
 * ID and an escaped body.
 */
package com.zalrelix.eim.service.protocol;

public class CommandPacket extends BasePacket {
   /**
    * Shared by all instances and starts at 1, so consecutive packets get rid 1, 2, 3 and so on.
    */
   private static int ridCounter = 1;

   public CommandPacket(int sessionKey, int command, int dsn, int lid, String body) {
      this.putInt("persist", 1);
      this.putInt("sesskey", sessionKey);
      this.putInt("cmd", command);
      this.putInt("dsn", dsn);
      this.putInt("lid", lid);
      this.putInt("rid", nextRid());
      this.putEscaped("body", body);
   }

   /**
    * Reads back the rid stored at construction and parses it as an int.
    */
   public int getRid() {
      String ridStr = (String) this.fields.get("rid");
      return Integer.parseInt(ridStr);
   }

   private static int nextRid() {
      return ridCounter++;
   }
}
