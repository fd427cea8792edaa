package com.zalrelix.eim.service.xmpp.connection.extension;

/**
 * Receives the chat states a peer announces; from is the peer's bare address.
 */
public interface ChatEventListener {

    void onComposing(String from, String resource);

    void onComposingCancelled(String from, String resource);
}
