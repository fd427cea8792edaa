package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.ssi.ProtocolEvent;
import com.zalrelix.eim.service.ssi.RuleAddPacket;
import com.zalrelix.eim.service.ssi.SsiAddItemsCmd;
import java.util.Collection;

/**
 * A group of the stored list: renames and buddy additions go to the server, removals through ListPublisher.
 */
public final class SsiGroup extends ListPublisher implements ChatListener
{
    private final Connection session;
    private final int groupId;

    public SsiGroup(Connection session, String name, int groupId)
    {
        super(session, new SessionConfig(name));
        this.session = session;
        this.groupId = groupId;
    }

    public int getGroupId()
    {
        return groupId;
    }

    /** The group as a stored-list item (type 1). */
    public ProtocolEvent toItem(String name)
    {
        return new ProtocolEvent(name, groupId, 0, ProtocolEvent.TYPE_GROUP, ByteBlock.EMPTY);
    }

    /** Asks the server to rename the group (13/09); the rename is told once it is stored. */
    public void changeStatus(String name)
    {
        session.sendCommand(new SsiAddItemsCmd(toItem(name)));
    }

    /** The server stored the new name: the name changes and the listeners hear of it. */
    public void renamed(String name)
    {
        super.changeStatus(name);
    }

    /**
     * Asks the server to add the buddy to the group (13/08), with the nick as its alias.
     */
    public void onMessage(String buddy, String nick, String message)
    {
        ScreenName name = new ScreenName(buddy);
        SsiBuddy added = new SsiBuddy(session, name, groupId, session.allocateItemId(ProtocolEvent.TYPE_BUDDY, groupId));
        added.setFields(nick, null, null, null);
        session.sendCommand(new RuleAddPacket(added.toItem()));
    }

    /** Adds each buddy (screen name) of the collection. */
    public void onMessages(Collection buddies)
    {
        for (Object buddy : buddies) onMessage((String) buddy, null, null);
    }
}
