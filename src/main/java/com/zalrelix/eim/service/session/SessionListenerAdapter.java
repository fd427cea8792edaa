/*
 * Implements every listener callback as an empty method, so a subclass overrides only the events
 * it needs and inherits do-nothing handling for the rest.
 */
package com.zalrelix.eim.service.session;

public class SessionListenerAdapter implements SessionListener
{

   @Override
   public void onConnected(Connection con) throws Exception
   {
   }

   @Override
   public void onDisconnected(Connection con, int arg) throws Exception
   {
   }

   @Override
   public void onReady(Connection con) throws Exception
   {
   }

   @Override
   public void onError(Connection con, Throwable t) throws Exception
   {
   }

   @Override
   public void onMessageReceived(Connection con, Message msg)
         throws Exception
   {
   }

   @Override
   public void onMessageSent(Connection con, Message msg) throws Exception
   {
   }

}
