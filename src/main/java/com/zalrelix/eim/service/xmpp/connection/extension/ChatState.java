package com.zalrelix.eim.service.xmpp.connection.extension;

/**
 * Chat states of XEP-0085 the client sends; the names are the element names.
 */
public enum ChatState {
    composing, paused
}
