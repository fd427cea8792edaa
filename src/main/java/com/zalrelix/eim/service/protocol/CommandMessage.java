/*
 * Typed view of a command reply, with numeric cmd, dsn, lid and rid fields and a body that holds
 * nested records joined by U+001C.
 */
package com.zalrelix.eim.service.protocol;

import com.zalrelix.eim.service.buddy.ServiceException;

import java.util.List;

public class CommandMessage extends Message {
   private List bodyItems = null;

   public CommandMessage(Message msg) {
      super(msg);
   }

   public int getCommand() {
      return this.getInt("cmd");
   }

   public int getDsn() {
      return this.getInt("dsn");
   }

   public int getLid() {
      return this.getInt("lid");
   }

   public int getRid() {
      return this.getInt("rid");
   }

   /**
    * Parses the body on the first call and caches the list of maps, so later calls return the same
    * list object.
    */
   public List getBodyItems() throws ServiceException {
      if (this.bodyItems == null) {
         this.bodyItems = TokenMessage.parseMessages(this.getString("body"));
      }

      return this.bodyItems;
   }

   public String getBody() {
      return this.getString("body");
   }

   /**
    * Rewrites body as prepend, the separator, then the old body, all escaped again. The cached
    * list is cleared before it is dropped, so a list returned earlier by getBodyItems is emptied
    * too. The field map is shared with the wrapped Message, which therefore sees the new body.
    */
   public void prependToBody(String prepend) {
      this.putEscaped("body",
            prepend + "\u001c" + this.getBody());
      if (this.bodyItems != null) {
         this.bodyItems.clear();
         this.bodyItems = null;
      }

   }
}
