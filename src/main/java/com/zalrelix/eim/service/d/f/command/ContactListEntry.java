/*
 * Handles a reply that takes a contact off a list: argument 0 names the list type, and later
 * positions shift by one in a switchboard context. For REVERSE the contact is found by address,
 * its reverse flag is cleared, and listeners are notified. For other lists the contact is found by
 * name or by address, and its flag or one group membership is removed. It is dropped from the
 * store once it is on no list, and the dispatcher is then told to move it.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.core.switchboard.ContactGroupStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

public class ContactListEntry extends ReplyCommand {

    public ContactListEntry(Endpoint context) {
        super(context);
    }

    public ContactListType getGroupType() {
        return ContactListType.fromCode(getArgument(0));
    }

    /**
     * An address exists only for REVERSE entries or for contexts containing SWITCHBOARD; an exact
     * switchboard context reads argument 2, others read argument 1, and any other case returns
     * null.
     */
    public EmailAddress getContactAddress() {
        if (getGroupType() == ContactListType.REVERSE || context.contains(Endpoint.SWITCHBOARD)) {
            if (context.is(Endpoint.SWITCHBOARD)) {
                return EmailAddress.parse(getArgument(2));
            }
            return EmailAddress.parse(getArgument(1));
        }
        return null;
    }

    /**
     * Only switchboard replies carry an index, at argument 1; elsewhere -1 is returned.
     */
    public int getIndex() {
        if (context.is(Endpoint.SWITCHBOARD)) {
            return NumberUtil.parseInt(getArgument(1));
        }
        return -1;
    }

    public String getName() {
        if (context.is(Endpoint.SWITCHBOARD)) {
            return getArgument(2);
        }
        return getArgument(1);
    }

    public String getAlias() {
        if (context.is(Endpoint.SWITCHBOARD)) {
            return getArgument(3);
        }
        return getArgument(2);
    }

    @Override
    protected void process(Connection connection) throws IOException {
        super.process(connection);
        final Dispatcher dispatcher = (Dispatcher) connection.getConfig();
        final ContactGroupStore store = (ContactGroupStore) dispatcher.getContactGroupStore();
        final ContactListType listType = getGroupType();
        MsnContact contact = null;
        if (listType == ContactListType.REVERSE) {
            contact = (MsnContact) store.getContact(getContactAddress());
            if (contact != null) {
                contact.setFlag(ContactListType.REVERSE, false);
                dispatcher.notifyUpdate(contact);
            }
        } else {
            if ((listType == ContactListType.FORWARD) || context.is(Endpoint.SWITCHBOARD)) {
                contact = (MsnContact) store.getContactByName(getName());
            } else {
                contact = (MsnContact) store.getContact(getContactAddress());
            }
            if (contact != null) {
                if (listType == ContactListType.FORWARD) {
                    // A FORWARD entry with an alias removes only that group while groups remain,
                    // leaving the forward flag set; with no alias or no groups the flag itself is
                    // cleared.
                    if ((getAlias() == null) || (contact.getGroups().length == 0)) {
                        contact.setFlag(listType, false);
                    } else {
                        contact.removeGroup(getAlias());
                    }
                } else {
                    contact.setFlag(listType, false);
                }
                // A contact left on no list is dropped from the store
                if (contact.getListNumber() == 0) {
                    store.removeContact(contact);
                }
                // moveContact runs even when the contact was just removed from the store, with the
                // group looked up from the alias.
                dispatcher.moveContact(contact, dispatcher.getContactGroupStore().getGroup(getAlias()), listType);
            }
        }
    }

}
