/*
 * Holds a whole item list together with a version byte and a last-modified time in seconds.
 * Parsing reads a version byte, a short item count, that many items and a trailing unsigned int.
 * writeBody emits the same four parts in the same order, and toString turns the seconds into a
 * Date.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.exception.Assertions;
import com.zalrelix.eim.util.exception.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SsiDataCmd extends SsiCmd
   {

// Class Variables

   public static final int DEFAULT_VERSION = 0;

// Instance Variables

   private final int version;
   private final List   items;
   private final long   lastModified;

// Constructors

   protected SsiDataCmd(SnacPacket packet)
      {
      super(SsiCmd.CMD_6);

      Assertions.requireNonNull(packet, "packet");

      ByteBlock body = packet.getBody();
      // The layout is version at byte 0, item count at bytes 1 and 2, and items from byte 3.
      version = ByteUtil.readByte(body, 0);
      int numItems = ByteUtil.readShort(body, 1);
      List list = new ArrayList();

      body = body.sliceFrom(3);
      // The loop stops early if an item fails to parse, so fewer items than the count may be kept,
      // and the timestamp is then read from wherever the slice stopped.
      for (int I=0; I < numItems; I++)
         {
         ProtocolEvent item = ProtocolEvent.parse(body);
         if (item == null) break;

         list.add(item);
         body = body.sliceFrom(item.getLength());
         }
      // Parsed items are wrapped immutable, while the public constructors store the caller's
      // collection as given.
      items        = Assertions.immutableList(list);
      lastModified = ByteUtil.readUnsignedInt(body, 0);
      }

   /**
    * Constructs a new "SSI data" command.
    *
    * @param <code>items</code> the SSI items to transmit
    * @param <code>lastModified</code> the last modified SSI date
    */

   public SsiDataCmd(Collection items, long lastModified)
      { this(DEFAULT_VERSION, items, lastModified); }

   public SsiDataCmd(int version, Collection items, long lastModified)
      {
      super(SsiCmd.CMD_6);

      // Rejects a negative version or lastModified before anything is stored.
      Assertions.requireAtLeast(version, "version", 0);
      Assertions.requireAtLeast(lastModified, "lastmod", 0L);

      List theItems = Assertions.requireNonNull(items, "items");

      this.version     = version;
      this.items        = theItems;
      this.lastModified = lastModified;
      }

   // --------------------------------------------------------------------
   // Properties
   // --------------------------------------------------------------------

   public final int getVersion()
      { return version; }

   public final List getItems()
      { return items; }

   public final long getLastModified()
      { return lastModified; }

   public void writeBody(OutputStream out)
      throws IOException
      {
      ByteUtil.writeByte (out, version);
      // Writes items.size() as the count, so the count always matches the number of items the loop
      // writes.
      ByteUtil.writeShort(out, items.size());
      for (Iterator i=items.iterator(); i.hasNext(); )
         {
         ProtocolEvent item = (ProtocolEvent)i.next();
         item.writeTo(out);
         }
      // The timestamp is written last, matching where the parser reads it.
      ByteUtil.writeUnsignedInt(out, lastModified);
      }

   public String toString()
      {
      // lastModified is in seconds and is multiplied by 1000 for Date, so 1000 shows as 1,000,000
      // ms after the epoch.
      StringBuilder buf = new StringBuilder("SsiDataCmd (ssi version=");
      buf.append(version)
         .append("): ")
         .append(items.size())
         .append(" items")
         .append(", modified ")
         .append(new Date(lastModified * 1000L));
      return buf.toString();
      }
   }
