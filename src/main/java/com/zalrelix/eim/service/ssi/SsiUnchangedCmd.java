/*
 * Command with subcommand 15 and an empty body; the packet constructor only checks that the packet
 * is non-null and reads nothing from it.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.exception.Assertions;

import java.io.IOException;
import java.io.OutputStream;

public class SsiUnchangedCmd extends SsiCmd
   {

// Constructors

   protected SsiUnchangedCmd(SnacPacket packet)
      {
      super(SsiCmd.CMD_15);

      Assertions.requireNonNull(packet, "packet");
      }

   public SsiUnchangedCmd()
      { super(SsiCmd.CMD_15); }

   /**
    * Writes nothing, so the command is sent with an empty body.
    */
   public void writeBody(OutputStream out)
      throws IOException
      {
      }

   public String toString()
      { return "SsiUnchangedCmd"; }
   }
