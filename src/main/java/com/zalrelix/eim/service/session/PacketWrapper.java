/*
 * Wraps one Message so it can travel as a packet: readFrom lets the message parse itself from a
 * buffer and reports success, and getData joins the message's buffers into one byte array for
 * sending.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.eim.util.bytes.ByteBufferUtil;

import java.nio.ByteBuffer;

public final class PacketWrapper implements IPacketIn, IPacketOutRaw
{
   private final Message packet;

   public PacketWrapper(final Message packet)
   {
      this.packet = packet;
   }

   public Message getPacket()
   {
      return packet;
   }

   public boolean readFrom(final ByteBuffer buf)
   {
      return packet.parse(buf);
   }

   public byte[] getData()
   {
     return ByteBufferUtil.concat(packet.toBuffers()).array();
   }

   @Override
   public String toString()
   {
      return packet.toString();
   }
}
