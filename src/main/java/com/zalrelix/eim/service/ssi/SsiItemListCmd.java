/*
 * Base for commands whose body is a bare run of items with no count. Parsing calls
 * ProtocolEvent.parse repeatedly, advancing by each item's length, until it returns null.
 * writeBody emits the items in list order, and subclasses only fix the subcommand.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.exception.Assertions;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class SsiItemListCmd extends SsiCmd
   {

// Instance Variables

   private final List items;

// Constructors

   protected SsiItemListCmd(int cmd, SnacPacket packet)
      {
      super(cmd);

      Assertions.requireNonNull(packet, "packet");

      ByteBlock body   = packet.getBody();
      List        items = new ArrayList();

      // With no stored count, the loop ends only when parse returns null.
      for (;;)
         {
         ProtocolEvent item = ProtocolEvent.parse(body);
         if (item == null) break;

         items.add(item);
         // Advancing by getLength makes the next parse start right after the current item.
         body = body.sliceFrom(item.getLength());
         }
      // The parsed list is wrapped immutable, but the collection constructor stores its argument
      // as given, so the caller can still change it.
      this.items = Assertions.immutableList(items);
      }

   protected SsiItemListCmd(int cmd, Collection items)
      {
      super(cmd);

      this.items = Assertions.requireNonNull(items, "items");
      }

   // --------------------------------------------------------------------
   // Properties
   // --------------------------------------------------------------------

   public final List getItems()
      { return items; }

   public void writeBody(OutputStream out)
      throws IOException
      {
      for (Iterator i=items.iterator(); i.hasNext(); )
         {
         ProtocolEvent item = (ProtocolEvent)i.next();
         item.writeTo(out);
         }
      }

   // --------------------------------------------------------------------
   // Object implementation
   // --------------------------------------------------------------------

   public String toString()
      {
      // Uses the short class name, so each subclass prints under its own name.
      StringBuilder buf = new StringBuilder(DbgEx.toStringShortest(getClass()));
      buf.append(": ")
         .append(items.size())
         .append(" items: ")
         .append(items);
      return buf.toString();
      }
   }
