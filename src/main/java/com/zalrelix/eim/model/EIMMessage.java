package com.zalrelix.eim.model;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;

/**
 * Immutable message. The type must be one that validateType accepts, and types 98 and 99 require a
 * reason.
 */
public class EIMMessage implements IMessage
{
   // ////////////////////////////////////////////////////////////////////
   // CONSTRUCTION
   // ////////////////////////////////////////////////////////////////////

   /**
    * Initializes a new message of type 0 with the current time
    * @param sender sender address
    * @param recipient recipient address
    * @param text message text.
    * @throws NullPointerException parameter by type exception.
    */

   public EIMMessage(final String sender, final String recipient,
      final String text) throws NullPointerException
   {
      // Delegates with type 0, so text must not be null here.
      this(0, sender, recipient, text,
         EIMManagerDate.getInstance().getNow());
   }

   /**
    * Creates a EIMMessage with the current time
    * @param type message type as defined by the constants.
    * @param sender sender address
    * @param recipient recipient address
    * @param text message text.
    * @throws NullPointerException parameter by type exception.
    */
   public EIMMessage(final int type, final String sender,
      final String recipient, final String text) throws NullPointerException
   {
      this(type, sender, recipient, text, EIMManagerDate.getInstance()
         .getNow());
   }

   public EIMMessage(final int type, final String sender,
      final String recipient, final String text, final Date timeStamp)
      throws NullPointerException, IllegalArgumentException
   {
      this(type, sender, recipient, text, timeStamp, null);
   }

   /**
    * error selects type 98, otherwise 99, always with an empty sender. Both count as error types
    * in isError, so reason must be non-null either way.
    */
   public EIMMessage(final boolean error, final String recipient,
      final String text, final Date timeStamp, final Reason reason)
      throws NullPointerException, IllegalArgumentException
   {
      this(error ? 98 : 99, "", recipient, text,
         timeStamp, reason);
   }

   /**
    * Creates a EIMMessage with the specified parameters.
    * @param type message type as defined by the constants.
    * @param sender sender address
    * @param recipient recipient address
    * @param text message text.
    * @param timeStamp transaction time
    * @param reason the reason for the case described by <code>type</code> or
    * <code>null</code>
    * @throws NullPointerException parameter by type exception
    * @throws IllegalArgumentException one of the arguments does not match
    * expected constraints
    */
   private EIMMessage(final int type, final String sender,
      final String recipient, final String text, final Date timeStamp,
      final Reason reason) throws NullPointerException,
      IllegalArgumentException
   {
      // Validated first, so an unknown type throws IllegalArgumentException before any null
      // argument is reported.
      validateType(type);

      if (null == sender)
      {
         throw new NullPointerException("sender");
      }
      if (null == recipient)
      {
         throw new NullPointerException("recipient");
      }
      // Null text is rejected only for types 0 and 1. For other types it is stored as an empty
      // string.
      if (null == text
         && (type == 0 || type == 1))
      {
         throw new NullPointerException("message text");
      }
      if (null == timeStamp)
      {
         throw new NullPointerException("timestamp");
      }

      this.type = type;
      this.sender = sender;
      this.recipient = recipient;
      this.text = (null != text ? text : "");
      this.timeStamp = timeStamp;

      // Types 98 and 99 need a reason. For any other type, a given reason is logged as a warning
      // with stack trace and then dropped, so getReason returns null.
      if (EIMMessage.isError(type))
      {
         if (null == reason)
         {
            throw new NullPointerException(
               "Reason is not defined for type: " + type);
         }
         this.reason = reason;
      }
      else
      {
         if (null != reason)
         {
            EIMLogger.getLogger()
               .traceWarn(
                  EIMLogger.Loc.GLOBAL,
                  "Reason is defined for type " + type + ": "
                     + reason, true);
         }
         this.reason = null;
      }
   }

   // ////////////////////////////////////////////////////////////////////
   // ACCESSOR METHODS
   // ////////////////////////////////////////////////////////////////////

   /**
    * Returns the type of the message.
    * @return a value corresponding to one of the valid message types
    */
   public int getType()
   {
      return type;
   }

   /**
    * Returns sender.
    * @return sender address
    */
   public String getSender()
   {
      return sender;
   }

   public String getRecipient()
   {
      return recipient;
   }

   /**
    * Returns message text.
    * @return message text, empty if none was given.
    */
   public String getMessage()
   {
      return text;
   }

   /**
    * Returns the timeStamp for this message.
    * @return transactions time
    */
   public Date getTimeStamp()
   {
      return timeStamp;
   }

   /**
    * {@inheritDoc}
    */
   public Reason getReason()
   {
      return reason;
   }

   // OVERRIDES
   // --------------------------------------------------------------------------

   /***
    * {@inheritDoc}
    */
   @Override
   public String toString()
   {
      // The reason is not part of this text.
      return "type=" + type + ", sender='" + sender + "'" + ", recipient='"
         + recipient + "'" + ", text='" + text + "'" + ", timeStamp="
         + timeStamp;
   }

   // IMPLEMENTATION
   // -------------------------------------------------------------------------

   protected static void validateType(final int type)
      throws IllegalArgumentException
   {
      // Accepted types are 0, 1, 2, 5, 6, 7, 10, 11, 12, 20, 98 and 99; anything else is rejected.
      switch (type)
      {
         case 0:
         case 1:
         case 2:
         case 5:
         case 6:
         case 7:
         case 10:
         case 11:
         case 12:
         case 20:
         case 98:
         case 99:
            return;
         default:
            throw new IllegalArgumentException(
               "Invalid message type: " + type);
      }
   }

   /**
    * Tests the same two types as isError but reads them from msg without validating. A null msg
    * throws NullPointerException.
    */
   protected static boolean isMessageAdmin(final IMessage msg)
   {
      return msg.getType() == 98
         || msg.getType() == 99;
   }

   /**
    * Throws IllegalArgumentException for an unknown type instead of returning false.
    */
   protected static boolean isError(final int type)
   {
      validateType(type);
      return type == 99 || type == 98;
   }

   // DATA MEMBERS
   // ////////////////////////////////////////////////////////////////////////////////////
   private final int type;
   private final String sender, recipient, text;
   private final Date timeStamp;
   private final Reason reason;
}
