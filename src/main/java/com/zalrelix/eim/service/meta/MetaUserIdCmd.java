/*
 * Builds an outgoing request body carrying a stored user id. The body is a fixed run of leading
 * bytes, shorts and ints, then the id written as a decimal-string TLV of type 0x0032 with its own
 * length just before it. All of this is prefixed by the total byte length.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.util.exception.ByteUtil;
import com.zalrelix.eim.util.exception.ShortUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedList;

public class MetaUserIdCmd extends IcqCmd
   {

// Class Variables
   
   public static final int TYPE_1465    = 0x05B9;
   public static final int TYPE_2       = 0x0002;
   public static final int TYPE_3       = 0x0003;
   public static final int TYPE_6       = 0x0006;
   public static final int TYPE_9       = 0x0009;

   public static final int TYPE_10      = 0x000A;

// Instance Variables

   private long userId;

// Constructors

   public MetaUserIdCmd(long seqNum, int uin, long owner)
      {
      super(seqNum, MetaCommands.USER_ID, uin);

      // userId is set only here, so a command built from a packet keeps 0.
      userId  = owner;
      }

   protected MetaUserIdCmd(SnacPacket packet)
      { super(packet); }

   public void writeBody(OutputStream out)
      throws IOException
      {
      // A LinkedList keeps insertion order, so the order of the add calls below is the order on
      // the wire.
      Collection theTlvs = new LinkedList();
      theTlvs.add(ByteBlock.wrap(new byte[] { 0x05, -71, 0, 0x02, -128, 0, 0, 0, 0, 0, 0, 0x06 }));
      theTlvs.add( Tlv.ofInts( 0x0001, 0x0002));
      theTlvs.add(ByteBlock.wrap(ByteUtil.shortToBytes(0x0000)));
      theTlvs.add(ByteBlock.wrap(ByteUtil.shortToBytes(0x04E4)));
      theTlvs.add(ByteBlock.wrap(ByteUtil.unsignedIntToBytes(2L)));
      theTlvs.add(ByteBlock.wrap(ByteUtil.shortToBytes(0x0003)));
      theTlvs.add(ByteBlock.wrap(ByteUtil.unsignedIntToBytes(1L)));
      // The id is sent as decimal text, so a userId of 12345 becomes the five characters "12345".
      Tlv userIdTlv = Tlv.fromString(0x0032, Long.toString(userId));
      // The TLV's length is written as a separate short just before the TLV itself.
      theTlvs.add(ByteBlock.wrap(ByteUtil.shortToBytes(userIdTlv.getLength())));
      theTlvs.add(userIdTlv);

      ByteBlock theLoad = ByteBlock.concat(theTlvs);

      // The outer prefix is computed from the concatenated load, so it stays correct if parts are
      // added, removed or resized.
      ByteBlock theHeader = ByteBlock.wrap(ShortUtil.toBytes(theLoad.getLength()));
      theHeader.writeTo(out);

      theLoad.writeTo(out);
     }

   // --------------------------------------------------------------------
   // Properties
   // --------------------------------------------------------------------

   public long getUserId()
       { return userId; }
   }
