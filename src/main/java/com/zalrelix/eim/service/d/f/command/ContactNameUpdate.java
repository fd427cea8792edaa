/*
 * Renames a contact group: the group is looked up by its raw argument, given the URL-decoded new
 * name, and the Dispatcher is told of the change along with the old label. Argument positions
 * shift by one in a switchboard context.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.ContactGroup;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnGroup;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

public class ContactNameUpdate extends ReplyCommand {

    public ContactNameUpdate(Endpoint context) {
        super(context);
    }

    /**
     * Parses argument 0, which outside a switchboard is the same slot that getRawName returns.
     */
    public int getStatus() {
        return NumberUtil.parseInt(getArgument(0));
    }

    public String getRawName() {
        if (context.is(Endpoint.SWITCHBOARD)) {
            return getArgument(1);
        }
        return getArgument(0);
    }

    public String getDecodedValue() {
        if (context.is(Endpoint.SWITCHBOARD)) {
            return StringCodecUtil.decodeURL(getArgument(2));
        }
        return StringCodecUtil.decodeURL(getArgument(1));
    }

    @Override
    protected void process(Connection connection) throws IOException {
        super.process(connection);
        final ContactGroup group = connection.getConfig().getContactGroupStore().getGroup(getRawName());
        if (group != null) {
            // The old label must be read before setGroupName, since the rename notification
            // carries it alongside the group.
            final String oldName = group.getLabel();
            ((MsnGroup) group).setGroupName(getDecodedValue());
            ((Dispatcher) connection.getConfig()).notifyGroupRenamed(group, oldName);
        }
    }

}
