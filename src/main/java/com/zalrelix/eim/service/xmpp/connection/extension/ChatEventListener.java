package com.zalrelix.eim.service.xmpp.connection.extension;

/**
 * Receives the chat states a peer announces; from is the peer's bare address.
 */
public interface ChatEventListener {

    void onActive(String from, String resource);

    void onInactive(String from, String resource);

    void onGone(String from, String resource);

    void onComposing(String from, String resource);

    void onComposingCancelled(String from, String resource);
}
