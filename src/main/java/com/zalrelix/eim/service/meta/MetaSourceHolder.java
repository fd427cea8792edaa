package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.im.oscar.tlv.TlvValue;

/**
 * Holds a ready-built TlvValue and hands it back unchanged as the packet.
 */
final class MetaSourceHolder extends PacketBase
   {

// Instance Variables

   private final TlvValue source;

   protected MetaSourceHolder(TlvValue source)
      { this.source = source; }

   protected TlvValue toPacket()
      { return source; }
   }
