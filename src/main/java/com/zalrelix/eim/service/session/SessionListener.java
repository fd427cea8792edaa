/*
 * Callbacks a session fires on connect, disconnect, readiness and each message sent or received;
 * any may throw, and the session logs such exceptions.
 */
package com.zalrelix.eim.service.session;

public interface SessionListener
{
   public void onConnected(Connection con) throws Exception;

   public void onDisconnected(Connection con, int arg) throws Exception;

   public void onReady(Connection con) throws Exception;

   public void onError(Connection con, Throwable t) throws Exception;

   public void onMessageReceived(Connection con, Message msg) throws Exception;

   public void onMessageSent(Connection con, Message msg) throws Exception;

}
