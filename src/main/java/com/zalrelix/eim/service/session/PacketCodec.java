/*
 * Turns received bytes into command objects. The first three characters choose a Message class
 * from a static table, numeric codes become ErrorCommand, and anything else becomes Abort. The
 * chosen message parses itself through PacketWrapper, and on failure the buffer is rewound. The
 * HTTP session calls decode directly on each response body, while getDecoder wraps the same logic
 * in a MINA cumulative decoder that takes the owning Connection from the IoSession attachment.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPacketIn;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.message.IncomingMessageFallbackHandler;
import com.zalrelix.eim.service.message.IncomingMessageHandler;
import com.zalrelix.eim.service.d.f.command.Abort;
import com.zalrelix.eim.service.d.f.command.AckCommand;
import com.zalrelix.eim.service.d.f.command.AvatarUpdateCommand;
import com.zalrelix.eim.service.d.f.command.BareCommand;
import com.zalrelix.eim.service.d.f.command.BatchSubscribeCommand;
import com.zalrelix.eim.service.d.f.command.BlockCommand;
import com.zalrelix.eim.service.d.f.command.ChannelCommand;
import com.zalrelix.eim.service.d.f.command.ClearCommand;
import com.zalrelix.eim.service.d.f.command.ContactCreate;
import com.zalrelix.eim.service.d.f.command.ContactListCommand;
import com.zalrelix.eim.service.d.f.command.ContactListEntry;
import com.zalrelix.eim.service.d.f.command.ContactNameUpdate;
import com.zalrelix.eim.service.d.f.command.ContactNicknameCommand;
import com.zalrelix.eim.service.d.f.command.ContactRequestCommand;
import com.zalrelix.eim.service.d.f.command.ContactStatusCommand;
import com.zalrelix.eim.service.d.f.command.ContactUpdate;
import com.zalrelix.eim.service.d.f.command.ContactUpdateCommand;
import com.zalrelix.eim.service.d.f.command.ErrorCommand;
import com.zalrelix.eim.service.d.f.command.ErrorThrowCommand;
import com.zalrelix.eim.service.d.f.command.GroupCommand;
import com.zalrelix.eim.service.d.f.command.HeartbeatIntervalCommand;
import com.zalrelix.eim.service.msn.transport.command.IlnCommand;
import com.zalrelix.eim.service.msn.transport.command.IroCommand;
import com.zalrelix.eim.service.msn.transport.command.JoiCommand;
import com.zalrelix.eim.service.d.f.command.LoginCommand;
import com.zalrelix.eim.service.d.f.command.MediaStatusCommand;
import com.zalrelix.eim.service.d.f.command.MessageFromCommand;
import com.zalrelix.eim.service.d.f.command.NoopCommand;
import com.zalrelix.eim.service.d.f.command.NotifyCommand;
import com.zalrelix.eim.service.d.f.command.PassthroughCommand;
import com.zalrelix.eim.service.d.f.command.Ping;
import com.zalrelix.eim.service.d.f.command.PlaceholderCommand;
import com.zalrelix.eim.service.d.f.command.PresenceCommand;
import com.zalrelix.eim.service.d.f.command.PresenceNotify;
import com.zalrelix.eim.service.d.f.command.PropertyCommand;
import com.zalrelix.eim.service.d.f.command.QueueFlushCommand;
import com.zalrelix.eim.service.d.f.command.RemoveCommand;
import com.zalrelix.eim.service.d.f.command.ResponseIgnore;
import com.zalrelix.eim.service.msn.transport.command.RmgCommand;
import com.zalrelix.eim.service.d.f.command.RosterItemCommand;
import com.zalrelix.eim.service.d.f.command.SetAttribute;
import com.zalrelix.eim.service.d.f.command.SetRemarkCommand;
import com.zalrelix.eim.service.d.f.command.SimpleCommand;
import com.zalrelix.eim.service.d.f.command.SocketConnect;
import com.zalrelix.eim.service.d.f.command.StatusCommand;
import com.zalrelix.eim.service.d.f.command.TerminalCommand;
import com.zalrelix.eim.service.d.f.command.TextNoticeCommand;
import com.zalrelix.eim.service.msn.transport.command.VerCommand;
import com.zalrelix.eim.util.bytes.ByteBufferUtil;
import com.zalrelix.eim.util.bytes.NumberUtil;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

final class PacketCodec
{
   /**
    * Single shared instance; decode keeps all per-call state in locals and the buffer passed in.
    */
   private static final PacketCodec INSTANCE = new PacketCodec();

   /**
    * One decoder object serves every caller of getDecoder.
    */
   private static CumulativeProtocolDecoder decoder = null;
   /**
    * Maps a three-letter code to the Message class to create; each class needs a public
    * constructor taking an Endpoint, which createPacket finds by reflection.
    */
   private static final Map commandTypes = new HashMap();

   public static PacketCodec getInstance()
   {
      return INSTANCE;
   }


   /**
    * Filled once at class load; codes not listed fall through to the numeric and Abort cases in
    * decode.
    */
   static
   {
      commandTypes.put("MSG", IncomingMessageHandler.class);
      commandTypes.put("UBM", IncomingMessageFallbackHandler.class);

      commandTypes.put("VER", VerCommand.class);
      commandTypes.put("CVR", NotifyCommand.class);
      commandTypes.put("XFR", SocketConnect.class);
      commandTypes.put("USR", RemoveCommand.class);
      commandTypes.put("SYN", LoginCommand.class);
      commandTypes.put("GTC", AckCommand.class);
      commandTypes.put("BLP", BlockCommand.class);
      commandTypes.put("PRP", ContactUpdate.class);
      commandTypes.put("SBP", PropertyCommand.class);
      commandTypes.put("LSG", GroupCommand.class);
      commandTypes.put("LST", ContactCreate.class);
      commandTypes.put("OUT", ResponseIgnore.class);
      commandTypes.put("CHG", StatusCommand.class);
      commandTypes.put("ILN", IlnCommand.class);
      commandTypes.put("FLN", ContactStatusCommand.class);
      commandTypes.put("NLN", ContactUpdateCommand.class);
      commandTypes.put("QNG", HeartbeatIntervalCommand.class);
      commandTypes.put("CHL", TextNoticeCommand.class);
      commandTypes.put("QRY", SimpleCommand.class);
      commandTypes.put("ADD", PresenceCommand.class);
      commandTypes.put("REM", ContactListEntry.class);
      commandTypes.put("REA", ContactNicknameCommand.class);
      commandTypes.put("ADG", MessageFromCommand.class);
      commandTypes.put("RMG", RmgCommand.class);
      commandTypes.put("REG", ContactNameUpdate.class);
      commandTypes.put("CAL", SetAttribute.class);
      commandTypes.put("JOI", JoiCommand.class);
      commandTypes.put("BYE", ContactRequestCommand.class);
      commandTypes.put("RNG", RosterItemCommand.class);
      commandTypes.put("ANS", PresenceNotify.class);
      commandTypes.put("IRO", IroCommand.class);
      commandTypes.put("ACK", PlaceholderCommand.class);
      commandTypes.put("NAK", ErrorThrowCommand.class);
      commandTypes.put("BPR", SetRemarkCommand.class);
      commandTypes.put("ADC", ChannelCommand.class);
      commandTypes.put("SBS", BareCommand.class);
      commandTypes.put("URL", NoopCommand.class);
      commandTypes.put("UBX", MediaStatusCommand.class);

      commandTypes.put("UUX", ClearCommand.class);
      commandTypes.put("UBN", PassthroughCommand.class);
      commandTypes.put("NOT", TerminalCommand.class);

      commandTypes.put("GCF", Ping.class);

      commandTypes.put("ADL", ContactListCommand.class);
      commandTypes.put("RFS", BatchSubscribeCommand.class);
      commandTypes.put("RML", QueueFlushCommand.class);
      commandTypes.put("FQY", AvatarUpdateCommand.class);
   }

   /**
    * CRLF as bytes; nothing is decoded until a full line ending is present.
    */
   private static final ByteBuffer lineTerminator = Utf8Util.encode("\r\n");

   private PacketCodec() {}

   /**
    * Returns a wrapper with the buffer advanced past one packet. It returns null when no CRLF is
    * present, fewer than three bytes remain, the class cannot be built, or the message does not
    * parse; in the last case the position is restored.
    */
   public IPacketIn decode(final Connection owner, final org.apache.mina.common.ByteBuffer buf)
   {
      final ByteBuffer b = buf.buf();
      // E.g. 'CHG 12 NLN' with no CRLF yet gives null, and a cumulative decoder then waits for
      // more bytes.
      if ( ByteBufferUtil.indexOf(b, lineTerminator) < 0 )
         return null;
      else if ( b.remaining() < 3 )
         return null;

      // Peeks through a read-only view capped at position plus three, so the real buffer's
      // position and limit are untouched.
      final String comandType = Utf8Util.decode(b.asReadOnlyBuffer().limit(b.position() + 3));
      final SessionHandler role = owner.getConfig();
      Message packet = null;

      // The decoded text is cut or kept at three characters before lookup.
      final String commandName = comandType.length() < 3 ? comandType : comandType.substring(0, 3);
      // E.g. a line starting 'CHG' gives StatusCommand; a code that is absent from the table and
      // not numeric gives an Abort.
      final Class type = (Class)commandTypes.get(commandName);
      if ( type != null)
         packet = createPacket(type, role);
      else if ( NumberUtil.isInteger(commandName) )
      {
         // numeric codes are error replies
         packet = createPacket(ErrorCommand.class, role);
         // The code itself is stored as the command, e.g. a line beginning '201 7' gives an
         // ErrorCommand with command '201'.
         packet.setCommand(commandName);
      }
      else
         packet = new Abort(role.getRole());

      if ( packet != null )
      {
         // Marked so a rejected or incomplete packet can be undone with reset, leaving its bytes
         // for a later attempt.
         b.mark();
         final PacketWrapper wrapper = new PacketWrapper(packet);
         if ( wrapper.readFrom(b) )
            return wrapper;

         b.reset();
      }

      return null;
   }

   /**
    * Calls the class's public Endpoint constructor with the handler's role; any failure goes to
    * the handler, cast to Dispatcher, and null is returned.
    */
   private Message createPacket(final Class type, final SessionHandler role)
   {
      Message packet = null;
      try
      {
         packet = (Message)type.getConstructor(new Class[]{Endpoint.class}).newInstance(new Object[]{role.getRole()});
      }
      catch ( Exception e )
      {
         ((Dispatcher)role).handleError(e);
      }
      return packet;
   }

   /**
    * Created on the first call and returned on later calls.
    */
   public CumulativeProtocolDecoder getDecoder()
   {
      if (decoder == null)
         decoder = new CumulativeDecoder();

      return decoder;
   }


   // ---------------- Inner Classes ----------------

   private class CumulativeDecoder extends CumulativeProtocolDecoder {
      /**
       * As in MINA's cumulative decoder, true means a packet was written and decoding repeats on
       * the remaining bytes, and false means wait for more input. The IoSession attachment must be
       * the owning Connection or the cast throws.
       */
      protected boolean doDecode(IoSession session, org.apache.mina.common.ByteBuffer b,
                                 ProtocolDecoderOutput out) throws Exception
      {
         final IPacketIn readPacket = PacketCodec.this.decode((Connection)session.getAttachment(), b);

         if (null != readPacket)
         {
            out.write(readPacket);
            return true;
         }
         return false;
      }
   }
}
