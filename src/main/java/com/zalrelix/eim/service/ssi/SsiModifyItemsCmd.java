/*
 * Item-list command with subcommand 10; it differs from the add command only in that number.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.exception.Assertions;

import java.util.Arrays;
import java.util.Collection;

public class SsiModifyItemsCmd extends SsiItemListCmd
   {

// Constructors

   protected SsiModifyItemsCmd(SnacPacket packet)
      {
      // The packet is checked again here, after the base constructor has already checked it.
      super(SsiCmd.CMD_10, packet);

      Assertions.requireNonNull(packet, "packet");
      }

   public SsiModifyItemsCmd(ProtocolEvent... items)
      { super(SsiCmd.CMD_10, Arrays.asList(items)); }

   public SsiModifyItemsCmd(Collection items)
      { super(SsiCmd.CMD_10, items); }
   }
