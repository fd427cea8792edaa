/*
 * Parses an incoming YAB_UPDATE into an ABOwnerUpdate event. The user named in key 1 becomes the
 * event's recipient. accepts matches YAB_UPDATE and no other service code.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * Incoming YAB_UPDATE: the server's address book of the owner (key 1) changed and is to be read
 * again.
 */
public final class AbOwnerUpdate extends ParsedPacket implements RecipientHolder {

    private final YimUserUid recipient;

    private AbOwnerUpdate(final IncomingPacket packet, final YimUserUid recipient) {
        super(EventType.ABOwnerUpdate, packet);
        this.recipient = recipient;
    }

    @Override
    boolean accepts(final ServiceCode action) {
        return ServiceCode.YAB_UPDATE == action;
    }

    /**
     * Reads only key 1 and ignores all other pairs. The fallback passed to tryCreateUid is null,
     * whereas the other parsers pass the value read so far.
     */
    static AbOwnerUpdate parse(final IncomingPacket packet, final YimUidFactory factory) {
        return new AbOwnerUpdate(packet, factory.tryCreateUid(packet.getString(1), null));
    }

    public YimUserUid getRecipient() {
        return recipient;
    }
}
