/*
 * Reads an incoming buddy message: its bm code turned back into a MessageType, the raw f flags and
 * the text.
 */
package com.zalrelix.eim.service.protocol;

public class InstantMessageResponse extends Message {
   public InstantMessageResponse(Message msg) {
      super(msg);
   }

   /**
    * Throws when bm is absent, non-numeric or an unknown code, as MessageType.fromString does.
    */
   public MessageType getMessageType() {
      return MessageType.fromString(this.getString("bm"));
   }

   public String getFlags() {
      return this.getString("f");
   }

   public String getMessageText() {
      return this.getString("msg");
   }
}
