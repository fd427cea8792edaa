/*
 * Pairs an allowed buddy's screen name with its stored-list item id, and rebuilds a permit item
 * from the two.
 */
package com.zalrelix.eim.service.oscar.protocol.items;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.ssi.ProtocolEvent;

/**
 * An allowed buddy (permit item, type 2).
 */
public final class AllowedEntry implements PrivacyEntry
{
    private final String name;
    private final int id;

    public AllowedEntry(String name, int id)
    {
        this.name = name;
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public int getId()
    {
        return id;
    }

    public ProtocolEvent toItem()
    {
        // Only the name, the item id and the permit type vary; the second argument is always 0 and
        // the data is always empty.
        return new ProtocolEvent(name, 0, id, ProtocolEvent.TYPE_PERMIT, ByteBlock.EMPTY);
    }
}
