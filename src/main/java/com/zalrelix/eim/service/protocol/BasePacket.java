/*
 * Renders a packet's fields as backslash-delimited text in map iteration order, then closes the
 * text with a final marker.
 */
package com.zalrelix.eim.service.protocol;

import java.util.Iterator;

class BasePacket extends TokenMessage implements Packet {
   /**
    * Each entry becomes \key\value and null keys are skipped; e.g. a logout with session 42 gives
    * \logout\\sesskey\42\final\.
    */
   public String serialize() {
      Iterator iter = this.fields.keySet().iterator();
      StringBuilder buf = new StringBuilder();

      while (iter.hasNext()) {
         String field = (String) iter.next();
         if (field != null) {
            buf.append('\\').append(field);
            buf.append('\\').append((String) this.fields.get(field));
         }
      }

      buf.append('\\').append("final").append('\\');
      return buf.toString();
   }
}
