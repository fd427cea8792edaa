/*
 * Command with subcommand 18 and an empty body, either built locally or created from an incoming
 * packet whose contents are not read.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.exception.Assertions;

import java.io.IOException;
import java.io.OutputStream;

public class PostModCmd extends SsiCmd
   {

// Constructors

   protected PostModCmd(SnacPacket packet)
      {
      // super must run first, so the packet check comes after it and nothing from the packet is
      // kept.
      super(SsiCmd.CMD_18);

      Assertions.requireNonNull(packet, "packet");
      }

   public PostModCmd()
      { super(SsiCmd.CMD_18); }

   public void writeBody(OutputStream out)
      throws IOException
      {
      }

  /**
   * @return the string "PostModCmd"
   */

   public String toString()
      { return "PostModCmd"; }
   }
