/*
 * Turns a stored-list item into a privacy entry by its type. Permit and deny items keep their name
 * and item id, a privacy item has its TLV data parsed into a rule, and an item of any other type
 * gives null.
 */
package com.zalrelix.eim.service.oscar.protocol.items;

import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.ssi.ProtocolEvent;

/**
 * Reads permit, deny and privacy items as privacy entries.
 */
public final class EntryFactoryImpl implements EntryFactory
{
    public PrivacyEntry createEntry(ProtocolEvent item)
    {
        switch (item.getType())
        {
            case ProtocolEvent.TYPE_PERMIT:
                return new AllowedEntry(item.getName(), item.getItemId());
            case ProtocolEvent.TYPE_DENY:
                return new BlockedEntry(item.getName(), item.getItemId());
            case ProtocolEvent.TYPE_PRIVACY:
            {
                TlvBlock tlvs = TlvParser.parse(item.getData());
                // The mode comes from TLV 0xCA; Math.max raises a negative value of TLV 0xCB to 0,
                // so the rule's mask is never negative.
                return new PrivacyRule(item.getItemId(), (int) tlvs.getNumber(0xca), Math.max(0, tlvs.getNumber(0xcb)));
            }
            default:
                return null;
        }
    }
}
