/*
 * Wraps a parsed token list as a field map with string and int lookups.
 */
package com.zalrelix.eim.service.protocol;

import java.util.List;

public class Message extends TokenMessage implements MessageAccessor {
   public Message(List tokens) {
      super(tokens);
   }

   Message(Message msg) {
      super(msg);
   }

   /**
    * Returns the first key in insertion order, which is the first token name; a message with no
    * fields throws NoSuchElementException.
    */
   public String getType() {
      return (String) this.fields.keySet().iterator().next();
   }

   public int getMtf() {
      String value = this.getString("mtf");
      // An absent mtf reads as 0.
      return value == null ? 0 : Integer.parseInt(value);
   }

   public String getString(String key) {
      return (String) this.fields.get(key);
   }

   /**
    * Integer.parseInt throws NumberFormatException when the key is missing or its value is not a
    * number.
    */
   public int getInt(String key) {
      String value = (String) this.fields.get(key);
      return Integer.parseInt(value);
   }
}
