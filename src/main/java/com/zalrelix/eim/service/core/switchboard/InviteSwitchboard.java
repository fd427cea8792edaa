/*
 * A switchboard that can call a contact into the conversation and send a two-part notice; both go
 * out queued through the non-waiting helpers of BaseSession.
 */
package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.service.msn.ConnectionSettings;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.message.Event;
import com.zalrelix.eim.service.message.Update;
import com.zalrelix.eim.service.protocol.command.CallCommand;

public class InviteSwitchboard extends BaseSwitchboard {
    /**
     * Package-private, so only code in this package creates these switchboards.
     */
    InviteSwitchboard(ContactStoreAdapter handler, boolean answer, IPropertiesConnection connection, ConnectionSettings settings) {
        super(handler, answer, connection, settings);
    }

    /**
     * Does nothing if the address is unknown to the handler's roster, the contact is not on the
     * FORWARD list, or it already takes part. Otherwise a CallCommand bound to this switchboard is
     * queued.
     */
    public void removeContact(EmailAddress name) {
        ContactEntry contact = getConnection().getGroup().getContact(name);
        if (contact == null || !contact.isInList(ContactListType.FORWARD)) {
            return;
        }

        if (hasParticipant(contact)) {
            return;
        }

        CallCommand command = new CallCommand(getConnection().getRole());
        command.setContact(name);
        command.setSession(this);
        removeMember(command);
    }

    /**
     * Sends an Update naming the local account first, then an Event whose text is the given name,
     * in that order and without waiting.
     */
    public void addGroup(String name) {
        Update update = new Update();
        update.setUserName(getConnection().getChannel().getAccount().getName());
        removeFromList(update);

        Event event = new Event();
        event.setText(name);
        removeFromList(event);
    }
}
