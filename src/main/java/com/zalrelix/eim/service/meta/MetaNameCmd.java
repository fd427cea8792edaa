package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.im.oscar.snac.OscarPacket;

/**
 * Builds an outgoing request for MetaCommands.NAME. The packet form parses an incoming one.
 */
public class MetaNameCmd extends MetaRequestCmd
   {

// Constructors

   public MetaNameCmd(long seqNum, int uin)
      { super(seqNum, MetaCommands.NAME, uin); }

   protected MetaNameCmd(OscarPacket packet)
      { super(packet); }
   }
