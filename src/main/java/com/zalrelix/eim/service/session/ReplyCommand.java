/*
 * Base for incoming replies: the session links each one to a sent request with the same length
 * value, if any, then calls process, which does nothing here.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.eim.service.msn.Endpoint;

import java.io.IOException;

public abstract class ReplyCommand extends Message
{
   private RequestCommand request;

   public ReplyCommand(Endpoint role)
   {
     super(role);
   }

   public RequestCommand getRequest()
   {
     return request;
   }

   void setRequest(RequestCommand request)
   {
     this.request = request;
   }

   protected void process(final Connection owner) throws IOException
   {
     // hook for reply processing
   }
}
