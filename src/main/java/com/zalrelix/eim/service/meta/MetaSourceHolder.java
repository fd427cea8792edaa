package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;

/**
 * Holds a ready-built Tlv and hands it back unchanged as the packet.
 */
final class MetaSourceHolder extends PacketBase
   {

// Instance Variables

   private final Tlv source;

   protected MetaSourceHolder(Tlv source)
      { this.source = source; }

   protected Tlv toPacket()
      { return source; }
   }
