/*
 * Reads an incoming packet's body as an on/off indicator that is true only when the body is
 * exactly one byte equal to 0x0A.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;

public class MetaEnabledCmd extends IcqCmd
   {

// Class Variables

   private static final int FLAG_VALUE = 0x000A;

// Instance Variables

   private boolean enabled = false;

// Constructors

   public MetaEnabledCmd (SnacPacket packet)
      {
      super(packet);

      byte[] bytes = getBody().toByteArray();
      // An empty body or any longer body leaves enabled false, so {0x0A, 0x00} reads as not
      // enabled.
      if (bytes.length == 1 && (int)bytes[0] == FLAG_VALUE)
         enabled = true;
      }

   // --------------------------------------------------------------------
   // Properties
   // --------------------------------------------------------------------

   public boolean isEnabled()
      { return enabled; }
   }
