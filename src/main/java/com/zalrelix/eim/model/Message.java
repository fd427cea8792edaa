package com.zalrelix.eim.model;

import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;

/**
 * Body of a message or status text: the text with its format ("plain", "html" or "rtf"),
 * an optional language and the time stamp.
 */
public class Message
{
   private final String text;
   private final String language;
   private final Date timestamp;
   private final String format;

   /**
    * Creates a message body stamped with the current time.
    * @param text message text
    * @param format text format, e.g. "plain" or "html"
    */
   public Message(final String text, final String format)
   {
      this(text, null, null, format);
   }

   /**
    * @param timestamp time stamp of the message; <code>null</code> stands for now
    */
   public Message(final String text, final Date timestamp, final String format)
   {
      this(text, null, timestamp, format);
   }

   /**
    * @param text message text
    * @param language language of the text, may be <code>null</code>
    * @param timestamp time stamp of the message; <code>null</code> stands for now
    * @param format text format, e.g. "plain" or "html"
    * @throws NullPointerException if <code>text</code> or <code>format</code> is <code>null</code>
    */
   public Message(final String text, final String language, final Date timestamp,
                  final String format)
   {
      if (null == text)
      {
         throw new NullPointerException("text");
      }
      if (null == format)
      {
         throw new NullPointerException("format");
      }
      this.text = text;
      this.language = language;
      this.timestamp = (null != timestamp) ? timestamp : EIMManagerDate.getInstance().getNow();
      this.format = format;
   }

   public final String getText()
   {
      return text;
   }

   public final String getLanguage()
   {
      return language;
   }

   public final Date getTimestamp()
   {
      return timestamp;
   }

   public final String getFormat()
   {
      return format;
   }

   // Overrides
   // ------------------------------------------------------------------------------------

   /**
    * Messages are equal when their text, format and language are; the time stamp is not compared.
    */
   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if ((null == o) || (getClass() != o.getClass()))
      {
         return false;
      }
      final Message that = (Message) o;
      return text.equals(that.text) && format.equals(that.format)
         && ((null == language) ? (null == that.language) : language.equals(that.language));
   }

   @Override
   public int hashCode()
   {
      return 31 * text.hashCode() + format.hashCode();
   }

   @Override
   public String toString()
   {
      return "text='" + text + "', format=" + format + ", language=" + language
         + ", timestamp=" + timestamp;
   }
}
