package com.zalrelix.eim.service.oscar.protocol.items;

import com.zalrelix.eim.service.ssi.ProtocolEvent;

/**
 * Reads privacy entries from stored-list items.
 */
public interface EntryFactory
{
    /** The privacy entry the item is, or null for an item of another type. */
    PrivacyEntry createEntry(ProtocolEvent item);
}
