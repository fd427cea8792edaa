/*
 * Base for handlers that each process one incoming protocol message for the session given at
 * construction.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.eim.service.protocol.Message;

abstract class CommandHandler {
    final ProtocolSession owner;

    CommandHandler(ProtocolSession owner) {
        this.owner = owner;
    }

    abstract void handle(Message message) throws ServiceException;
}
