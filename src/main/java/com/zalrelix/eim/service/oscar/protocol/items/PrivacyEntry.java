package com.zalrelix.eim.service.oscar.protocol.items;

import com.zalrelix.eim.service.ssi.ProtocolEvent;

/**
 * A privacy entry of the stored list: the privacy rule, a blocked or an allowed buddy.
 */
public interface PrivacyEntry extends PriorityItem
{
    /** The entry as a stored-list item. */
    ProtocolEvent toItem();
}
