package com.zalrelix.eim.service.xmpp.connection;

import com.zalrelix.eim.service.xmpp.connection.packet.ChatMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A ChatEndpoint represents a chat session with a single remote peer.
 * 
 */
public class ChatEndpoint {

    private ChatManager manager;
    private String peerJid;
    private String threadId;
    /**
     * A copy-on-write set lets deliver iterate while other threads add or remove listeners. A
     * listener that is already present is not added twice.
     */
    private final Set listeners = new CopyOnWriteArraySet();

    ChatEndpoint(final ChatManager manager, final String peerJid, final String threadId) {
        this.manager = manager;
        this.peerJid = peerJid;
        this.threadId = threadId;
    }

    /**
     * Get the connection id (thread id) of this endpoint.
     * 
     * @return the connection id
     */
    public String getThreadId() {
        return threadId;
    }

    /**
     * Get the jid of the other chat party
     * 
     * @return the peer jid
     */
    public String getPeerJid() {
        return peerJid;
    }

    /**
     * Sends a text message to the chat peer.
     * 
     * @param userMessage
     * @throws XmppException
     */
    public void sendMessage(final String userMessage) throws XmppException {
        ChatMessage message = new ChatMessage(peerJid, ChatMessage.Type.chat);
        message.setThreadId(threadId);
        message.setBody(userMessage);
        manager.send(this, message);
    }

    /**
     * Sends an arbitrary message to the chat peer.
     * 
     * @param message
     */
    public void sendRequest(final ChatMessage message) throws XmppException {
        // Overwrites any recipient, type and thread id already on the message with this endpoint's
        // values.
        message.setTo(peerJid);
        message.setType(ChatMessage.Type.chat);
        message.setThreadId(threadId);
        manager.send(this, message);
    }

    /**
     * Add a listener
     * 
     * @param listener
     */
    public void addListener(final ChatListener listener) {
        // Null is ignored rather than stored, so deliver never calls a null listener.
        if (listener == null) return;
        listeners.add(listener);
    }

    /**
     * Remove the given listener
     * 
     * @param listener
     */
    public void removeListener(final ChatListener listener) {
        listeners.remove(listener);
    }

    public Collection getListeners() {
        // Read-only view backed by the live set, so listeners added later show up in it.
        return Collections.unmodifiableCollection(listeners);
    }

    public PacketQueue createQueue() {
        return manager.createQueue(this);
    }

    /**
     * Delivers the message to all of the listeners;
     * 
     * @param message
     */
    void deliver(final ChatMessage message) {
        // Restamps the incoming message with this endpoint's thread id before listeners see it. An
        // exception thrown by one listener stops delivery to the rest.
        message.setThreadId(threadId);
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ((ChatListener) i.next()).onMessage(this, message);
        }
    }

    @Override
    public boolean equals(final Object other) {
        // Equal only when both thread id and peer jid match. Both must be non-null on this
        // instance.
        return (other instanceof ChatEndpoint)
               && threadId.equals(((ChatEndpoint) other).getThreadId())
               && peerJid.equals(((ChatEndpoint) other).getPeerJid());
    }

    @Override
    public int hashCode() {
        return 31 * threadId.hashCode() + peerJid.hashCode();
    }

}
