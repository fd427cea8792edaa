/*
 * Maps each message kind to the numeric code used on the wire. toString emits the code, and
 * fromString or fromCode turn it back into a constant.
 */
package com.zalrelix.eim.service.protocol;

public enum MessageType {
   INSTANT_MESSAGE(1),
   STATUS_MESSAGE(100),
   ACTION_MESSAGE(121),
   MEDIA_MESSAGE(122),
   FT_MESSAGE(123),
   PROFILE_MESSAGE(124),
   MOOD_MESSAGE(126);

   private final int code;

   public static final MessageType[] valuesCopy() {
      return values().clone();
   }

   /**
    * Looks up by constant name, such as "ACTION_MESSAGE", not by code.
    */
   public static MessageType fromName(String name) {
      return Enum.valueOf(MessageType.class, name);
   }

   private MessageType(int code) {
      this.code = code;
   }

   /**
    * E.g. "121" gives ACTION_MESSAGE, while non-numeric text throws NumberFormatException.
    */
   public static MessageType fromString(String type) {
      if (type == null) {
         throw new NullPointerException("type");
      } else {
         return fromCode(Integer.parseInt(type));
      }
   }

   /**
    * Scans the constants in order; an unknown code such as 2 throws IllegalArgumentException.
    */
   public static MessageType fromCode(int code) {
      for (MessageType type : valuesCopy()) {
         if (type.code == code) {
            return type;
         }
      }

      throw new IllegalArgumentException("Unknown type: " + code);
   }

   public String toString() {
      return String.valueOf(this.code);
   }
}
