/*
 * Empty implementations of all fourteen SessionListener methods, so a subclass overrides only the
 * callbacks it needs. It covers SessionListener alone; CompositeListener is the class that also
 * covers the other listener interfaces.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactGroup;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.SessionHandler;

public class SessionListenerAdapter implements SessionListener {
  public void onFlag(SessionHandler sess, boolean forward) {
  }

  public void onClose(SessionHandler sess) {
  }

  public void onOpen(SessionHandler sess) {
  }

  public void onMessage(SessionHandler sess, ContactEntry user) {
  }

  public void onMessageSent(SessionHandler sess, ContactEntry user) {
  }

  public void onTimeout(SessionHandler sess) {
  }

  public void onStart(SessionHandler sess) {
  }

  /**
   * The parameter is named message here but text in the interface; only the types matter for
   * overriding.
   */
  public void onText(SessionHandler sess, ContactEntry user, String message) {
  }

  public void onRequest(SessionHandler sess, ContactEntry user) {
  }

  /**
   * listId here is list in SessionListener; the name change has no effect.
   */
  public void onSendData(SessionHandler sess, ContactEntry dest,
                         ContactGroup group, ContactListType listId) {
  }

  public void onData(SessionHandler sess, ContactEntry contact,
                     ContactGroup group, ContactListType listId) {
  }

  public void onStatus(SessionHandler sess, ContactGroup group) {
  }

  public void onStatusUpdate(SessionHandler sess, ContactGroup group) {
  }

  public void onStatusText(SessionHandler sess, ContactGroup sender,
                           String onString) {
  }
}
