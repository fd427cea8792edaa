package com.zalrelix.eim.service.protocol;

class StatusPacket extends BasePacket {
   StatusPacket(int status, int sessionKey) {
      this.putInt("status", status);
      this.putInt("sesskey", sessionKey);
      // statstring and locstring are always sent empty, and caps is a fixed value.
      this.putEscaped("statstring", "");
      this.putEscaped("locstring", "");
      this.putInt("caps", 16249);
   }
}
