/*
 * Reads the numeric lc language code from a locale reply.
 */
package com.zalrelix.eim.service.protocol;

public class LocaleResponse extends Message {
   public LocaleResponse(Message msg) {
      super(msg);
   }

   public int getLanguageCode() {
      return this.getInt("lc");
   }
}
