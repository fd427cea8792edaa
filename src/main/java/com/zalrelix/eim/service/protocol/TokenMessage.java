/*
 * Holds a message as an ordered map from field names to string values. Outgoing packets fill it
 * through the put methods, and incoming messages build it from an alternating key/value token
 * list. Outgoing values are escaped so they contain no backslash, and the list constructor undoes
 * that escaping. parseMessagesWith splits a separator-joined body into a list of maps, one per
 * record.
 */
package com.zalrelix.eim.service.protocol;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.buddy.ServiceException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

abstract class TokenMessage implements ProtocolKeys {
   public static final String fieldSeparator = "\u001c";
   /**
    * Set up as a LinkedHashMap by the other constructors, so iteration follows insertion order,
    * which gives serialize its field order.
    */
   protected Map fields;

   TokenMessage() {
      this.fields = new LinkedHashMap();
   }

   /**
    * Shares the same map rather than copying it, so a wrapper such as CommandMessage and the
    * Message it wraps see each other's writes.
    */
   TokenMessage(TokenMessage msg) {
      this.fields = msg.fields;
   }

   TokenMessage(List tokens) {
      this.fields = new LinkedHashMap();

      // tokens alternate key, value; the mask keeps the count even
      int length = tokens.size() & ~1;
      for (int i = 0; i < length; i += 2) {
         String tagName = (String) tokens.get(i);
         String value = (String) tokens.get(i + 1);
         // Values under nc are kept as received. Decoding reverses the escape order, "/2" first
         // and then "/1". A value "/2" is encoded as "/12"; replacing "/1" first would turn that
         // into "/2" and then into a backslash.
         if (!tagName.equals("nc")) {
            value = value.replace("/2", "\\").replace("/1", "/");
         }

         this.fields.put(tagName, value);
      }

      length = tokens.size();
      if (length % 2 > 0) {
         EIMLogger
               .getLogger()
               .traceWarn(
                     EIMLogger.Loc.MS,
                     "Packet tokens not multiple of 2, treating last token as key with empty value");
         // The odd last token becomes a key with an empty value.
         this.fields.put(tokens.get(length - 1), "");
      }

   }

   protected void putEscaped(String field, String value) {
      this.fields.put(field, escape(value));
   }

   protected void putInt(String field, int value) {
      this.fields.put(field, String.valueOf(value));
   }

   /**
    * ISO-8859-1 maps each byte from 0 to 255 to the char of the same value, so bytes pass through
    * one to one and are not escaped. Every Java platform must support this charset, so the catch
    * is not expected to run.
    */
   protected void putBytes(String field, byte[] value) {
      value.toString();

      try {
         this.fields.put(field, new String(value, "ISO-8859-1"));
      } catch (UnsupportedEncodingException ex) {
         ex.printStackTrace();
      }

   }

   // '/' becomes "/1" and '\' becomes "/2", so values never contain the backslash delimiter
   private static String escape(String v) {
      // Order matters: replacing '/' first keeps the '/' in each "/2" from being escaped again
      // into "/12".
      return v.replace("/", "/1").replace("\\", "/2");
   }

   public String toString() {
      return this.fields.toString();
   }

   public static List parseMessages(String messages) throws ServiceException {
      return parseMessagesWith(messages, "\u001c");
   }

   // a new message starts each time the first token name shows up again
   public static List parseMessagesWith(String messages, String separator)
         throws ServiceException {
      List messageList = new LinkedList();
      Map currMessage = null;
      String firstTokenName = null;
      String[] tokensArray;
      if (messages != null && messages.length() > 0) {
         // The separator is treated as a regex by String.split, and trailing empty tokens are
         // dropped. E.g. "id=1", U+001C, "n=a", U+001C, "id=2" gives two maps, {id=1, n=a} and
         // {id=2}. Each record is a HashMap, so key order within a record is not kept.
         tokensArray = messages.split(separator);
         for (int i = 0; i < tokensArray.length; ++i) {
            // A token without '=' gets an empty value. For "a=b=c" the value is "b=c".
            String[] nameAndValue = tokensArray[i].split("=", 2);
            if (firstTokenName == null) {
               firstTokenName = nameAndValue[0];
            }

            if (firstTokenName.equals(nameAndValue[0])) {
               if (currMessage != null) {
                  messageList.add(currMessage);
               }

               currMessage = new HashMap();
            }

            if (currMessage == null) {
               throw new ServiceException("unexpected first token: "
                     + tokensArray[0]);
            }

            currMessage.put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1]
                  : "");
         }

         if (currMessage != null) {
            messageList.add(currMessage);
         }
      }

      return messageList;
   }
}
