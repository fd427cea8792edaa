/*
 * Applies a list-name reply to the roster's ContactListStore: a decoded name is added under the
 * list type from argument 0, and a missing name clears that list. For the forward list, the
 * roster's own name is also updated and, in notification contexts, registered with the
 * connection's contacts. Every known list type ends with a dispatcher flush.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.ListType;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.core.switchboard.ContactListStore;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.ForwardListStore;

import java.io.IOException;

public class ContactUpdate extends ReplyCommand {

    public ContactUpdate(Endpoint context) {
        super(context);
    }

    public ListType getTargetType() {
        return ListType.fromCode(getArgument(0));
    }

    public String getDecodedName() {
        return StringCodecUtil.decodeURL(getArgument(1));
    }

    @Override
    protected void process(Connection connection) throws IOException {
        super.process(connection);
        final String name = getDecodedName();
        final ListType listType = getTargetType();
        // An unknown list code gives null, and then nothing is stored or flushed.
        if (listType != null) {
            final ContactListStore contactListStore =
                    (ContactListStore) connection.getConfig().getRoster().getContactListStore();
            // A null decoded name clears the whole list rather than removing one entry.
            if (name != null) {
                // Add name
                contactListStore.add(listType, name);
                if (listType.equals(ListType.FORWARD_LIST)) {
                    final ForwardListStore forwardListStore = (ForwardListStore) connection.getConfig().getRoster();
                    // Because the name is compared with the stored one, a repeated name is neither
                    // set again nor registered again with the connection's contacts.
                    if (!name.equals(forwardListStore.getName())) {
                        forwardListStore.setName(name);
                        if (context.contains(Endpoint.NOTIFICATION)) {
                            connection.getContacts().addContactName(name);
                        }
                    }
                }
            } else {
                // Remove name
                contactListStore.clear(listType);
            }
            ((Dispatcher) connection.getConfig()).flush();
        }
    }

}
