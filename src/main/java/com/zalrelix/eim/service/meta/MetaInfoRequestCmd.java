package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for meta-information commands whose body starts with a
 * version byte followed by the command's own fields.
 */

public abstract class MetaInfoRequestCmd extends IcqCmd
   {

// Instance Variables

   private final boolean ok;

   /**
    * Constructs a new meta-information request command.
    *
    * @param packet a packet containing an incoming
    *               meta-information response
    */

   protected MetaInfoRequestCmd(SnacPacket packet)
      {
      super(packet);
      // ok is true only for result code 0.
      ok = packet.getResultCode() == 0;

      ByteArrayInputStream in = (ByteArrayInputStream)ByteBlock.toInputStream(getBody());
      // The first byte must be 0x0A. Any other value, or an empty body where read returns -1,
      // leaves every subclass field at its default.
      if (in.read() == 0x0A) // Version number from server
         {
         // The exception is not rethrown, so construction always completes, even on a truncated
         // body.
         try
            { onReadFields(in); }
         catch (IOException e)
            {
            // fields read so far are kept
            }
         }
      }

   /**
    * Constructs a new meta-information command.
    *
    * @param seqNum the packet sequence number
    * @param key the meta-key of the command
    * @param flags the initial command flags
    */

   protected MetaInfoRequestCmd(long seqNum, CmdKey key, int flags)
      { this(seqNum, key, flags, false); }

   /**
    * Outgoing commands set ok explicitly. The three-argument form passes false.
    */
   protected MetaInfoRequestCmd(long seqNum, CmdKey key, int flags, boolean ok)
      {
      super (seqNum, key, flags);
      this.ok = ok;
      }

   @Override
   public final void writeBody(OutputStream out)
      throws IOException
      {
      // This is the same version byte the reading constructor checks, and it precedes the subclass
      // fields.
      out.write(0x0A); // Write version
      onWriteFields(out);
      }

   // --------------------------------------------------------------------
   // Properties
   // --------------------------------------------------------------------

   public boolean isOk()
      { return ok; }

   // --------------------------------------------------------------------
   // Protected methods
   // --------------------------------------------------------------------

   protected abstract void onReadFields(InputStream in)
      throws IOException;

   protected abstract void onWriteFields(OutputStream out)
      throws IOException;
   }
