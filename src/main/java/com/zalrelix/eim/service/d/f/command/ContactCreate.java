/*
 * Turns a contact-description reply into an MsnContact in the Dispatcher's ContactGroupStore, then
 * reports it to each list whose flag bit is set. Argument positions depend on the endpoint:
 * switchboard replies use fixed slots, while others may carry "F=" and "C=" prefixed arguments
 * that push flags, count and groups to later positions. process reads every value through the
 * getters and stores the contact before any dispatcher update. It saves the dispatcher once the
 * store's loaded and synced counters both reach their targets.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.PhoneAddress;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.core.switchboard.ContactGroupStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnContact;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

/**
 * Reply describing a contact; outside the switchboard the arguments may carry
 * "F=" (display name) and "C=" (id) prefixes that shift the later positions.
 */
public class ContactCreate extends ReplyCommand {

    public ContactCreate(Endpoint context) {
        super(context);
    }

    @Override
    protected boolean allowsLength() {
        return false;
    }

    /**
     * In a switchboard context argument 0 is parsed as it stands; elsewhere its first two
     * characters are dropped first, so an argument shorter than two characters makes substring
     * throw.
     */
    public EmailAddress getAddress() {
        String arg = getArgument(0);
        if (context.is(Endpoint.SWITCHBOARD)) {
            return EmailAddress.parse(arg);
        }
        arg = arg.substring(2);
        return EmailAddress.parse(arg);

    }
    
  
    /**
     * Always strips the first two characters of argument 0, whatever the endpoint, and parses the
     * rest as a PhoneAddress.
     */
    public PhoneAddress getContactId() {
      String arg = getArgument(0);
      arg = arg.substring(2);
      return PhoneAddress.parse(arg);
    }

    /**
     * Switchboard replies URL-decode argument 1 directly. Elsewhere only an "F=" argument 1 is a
     * display name; without it the result falls back to the email address, then the contact id,
     * then the comment, and none of these is URL-decoded.
     */
    public String getDisplayName() {
        String arg = getArgument(1);
        if (!context.is(Endpoint.SWITCHBOARD)) {
            arg = getArgument(1);
            if ((arg == null) || !arg.startsWith("F=")) {
                if(getAddress()!=null)
                return getAddress().getAddress();
                else if(getContactId()!=null)
                return getContactId().getAddress();
                else
                	return getComment();
            }
            arg = arg.substring(2);
        }
        return StringCodecUtil.decodeURL(arg);
    }

    /**
     * Only when the context contains TRANSFER and argument 2 starts with "C=" is the rest
     * returned; every other case yields null, which process treats as no comment.
     */
    public String getComment() {
        if (context.contains(Endpoint.TRANSFER)) {
            final String temp = getArgument(2);
            if ((temp != null) && temp.startsWith("C=")) {
                return temp.substring(2);
            }
        }
        return null;
    }

    /**
     * Outside the switchboard the flags slot moves with the prefixes: with "F=Name C=7 11" as
     * arguments 1 to 3, flags come from argument 3, giving 11; with "F=Name 11" they come from
     * argument 2; with no "F=" they come from argument 1.
     */
    public int getFlags() {
        if (context.is(Endpoint.SWITCHBOARD)) {
            return NumberUtil.parseInt(getArgument(2));
        }
        String temp = getArgument(1);
        if ((temp != null) && temp.startsWith("F=")) {
            temp = getArgument(2);
            if ((temp != null) && temp.startsWith("C=")) {
                return NumberUtil.parseInt(getArgument(3));
            }
            return NumberUtil.parseInt(temp);
        }
        return NumberUtil.parseInt(getArgument(1));
    }

    /**
     * Not endpoint dependent: the comma-separated group list sits at argument 5 after an "F="
     * argument 1, else at argument 3; "a,b" yields two names, and a missing argument yields an
     * empty array.
     */
    public String[] getGroupNames() {
        if (getArgumentCount() < 1) {
            return new String[0];
        }
        final String temp = getArgument(1);
        final String group;
        if ((temp != null) && temp.startsWith("F=")) {
            group = getArgument(5);
        } else {
            group = getArgument(3);
        }
        if (group != null) {
            return group.split(",");
        }
        return new String[0];
    }

    /**
     * Switchboard replies count as 1; elsewhere a "C=" argument 2 moves the value to argument 4,
     * otherwise argument 2 itself is parsed.
     */
    public int getCount() {
        if (context.is(Endpoint.SWITCHBOARD)) {
            return 1;
        }
        final String temp = getArgument(2);
        if ((temp != null) && temp.startsWith("C=")) {
            return NumberUtil.parseInt(getArgument(4));
        }
        return NumberUtil.parseInt(temp);
    }

    @Override
    protected void process(Connection connection) throws IOException {
        super.process(connection);
        // The connection's config is cast to a Dispatcher and its store to a ContactGroupStore;
        // any other type makes the cast throw ClassCastException.
        final Dispatcher dispatcher = (Dispatcher) connection.getConfig();
        final ContactGroupStore store = (ContactGroupStore) dispatcher.getContactGroupStore();
        final String[] names = getGroupNames();
        final String comment = getComment();
        final int flags = getFlags();
        final MsnContact contact = new MsnContact(store);
        contact.setAccountType(getCount());
        contact.setContact(getAddress());
        contact.setProfile(getContactId());
        // The contact id prefers the comment, then the email address, then the phone address; if
        // all three are null no id is set.
        if(comment != null)
            contact.setId(comment);
        else if(contact.getContact() != null)
            contact.setId(contact.getContact().getAddress());
        else if(contact.getProfile() != null)
            contact.setId(contact.getProfile().getAddress());
        contact.setFriendlyName(getDisplayName());
        contact.setName(contact.getNickname());
        contact.setFlags(flags);
        store.addContact(contact);
        // Each flag bit is tested on its own, so one contact can be reported to several lists; the
        // PENDING bit goes through updatePendingContact rather than updateContact.
        if ((flags & ContactListType.ALLOW.getValue()) == ContactListType.ALLOW.getValue()) {
            dispatcher.updateContact(contact, null, ContactListType.ALLOW);
        }
        if ((flags & ContactListType.BLOCK.getValue()) == ContactListType.BLOCK.getValue()) {
            dispatcher.updateContact(contact, null, ContactListType.BLOCK);
        }
        if ((flags & ContactListType.REVERSE.getValue()) == ContactListType.REVERSE.getValue()) {
            dispatcher.updateContact(contact, null, ContactListType.REVERSE);
        }
        if ((flags & ContactListType.PENDING.getValue()) == ContactListType.PENDING.getValue()) {
            dispatcher.updatePendingContact(contact, null);
        }
        // Without group names, a contact with the FORWARD bit goes into the store's default group.
        // With names, a warning is logged if the FORWARD bit is clear, and each named group still
        // gets a FORWARD update.
        if (names.length == 0) {
            if ((flags & ContactListType.FORWARD.getValue()) == ContactListType.FORWARD.getValue()) {
                dispatcher.updateContact(contact, store.getDefaultGroup(), ContactListType.FORWARD);
            }
        } else {
            if ((flags & ContactListType.FORWARD.getValue()) != ContactListType.FORWARD.getValue()) {
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MSN, "User added to groups without forward list");
            }
            for (String name : names) {
                contact.addGroup(name);
                dispatcher.updateContact(contact, store.getGroup(name), ContactListType.FORWARD);
            }
        }
        // The dispatcher is saved only when the loaded count equals the expected count and the
        // synced count equals the total; a reply processed while either pair differs leaves the
        // save to a later one.
        if ((store.getLoadedCount() == store.getExpectedCount()) &&
                (store.getSyncedCount() == store.getTotalCount())) {
            ((Dispatcher) connection.getConfig()).save();
        }
    }

}
