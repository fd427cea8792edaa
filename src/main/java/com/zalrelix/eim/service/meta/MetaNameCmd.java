/*
 * Name command built from a sequence number and uin, or wrapped around an incoming packet.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;

public class MetaNameCmd extends IcqCmd
   {

// Constructors

   public MetaNameCmd(long seqNum, int uin)
      { super(seqNum, MetaCommands.NAME, uin); }

   protected MetaNameCmd(SnacPacket packet)
      { super(packet); }
   }
