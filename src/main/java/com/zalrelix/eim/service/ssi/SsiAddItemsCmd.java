/*
 * Item-list command with subcommand 9, with parsing, item storage and writing all inherited from
 * SsiItemListCmd.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.exception.Assertions;

import java.util.Arrays;
import java.util.Collection;

public class SsiAddItemsCmd extends SsiItemListCmd
   {

// Constructors

   protected SsiAddItemsCmd(SnacPacket packet)
      {
      super(SsiCmd.CMD_9, packet);

      Assertions.requireNonNull(packet, "packet");
      }

   /**
    * Arrays.asList gives a fixed-size list backed by the varargs array, and that list is stored as
    * given.
    */
   public SsiAddItemsCmd(ProtocolEvent... items)
      { super(SsiCmd.CMD_9, Arrays.asList(items)); }

   public SsiAddItemsCmd(Collection items)
      { super(SsiCmd.CMD_9, items); }
   }
