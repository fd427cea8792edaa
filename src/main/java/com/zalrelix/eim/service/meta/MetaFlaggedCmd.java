/*
 * Reads an incoming packet's body as a flag that is set when its first byte is 0x0A, whatever
 * bytes follow.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;

public class MetaFlaggedCmd extends IcqCmd
   {

// Class Variables

   private static final int FLAG_VALUE = 0x000A;

// Instance Variables

   private boolean flagged = false;

// Constructors

   public MetaFlaggedCmd (SnacPacket packet)
      {
      super(packet);

      byte[] bytes = getBody().toByteArray();
      // The length check keeps an empty body from being indexed, and such a body reads as not
      // flagged; {0x0A, 0x05} reads as flagged.
      if (bytes.length >= 1 && (int)bytes[0] == FLAG_VALUE)
         flagged = true;
      }

   // --------------------------------------------------------------------
   // Properties
   // --------------------------------------------------------------------

   public boolean isFlagged()
      { return flagged; }
   }
