/*
 * Wraps a PacketWrapper as a Result; getKind always returns -1, so the kind carries no information
 * about the wrapped packet.
 */
package com.zalrelix.eim.service.xmpp.privacy.packet;

import com.zalrelix.eim.service.xmpp.connection.packet.PacketWrapper;

public class PacketResult implements Result {

    private PacketWrapper wrapped;

    public PacketResult(final PacketWrapper wrapped) {
        this.wrapped = wrapped;
    }
    
    public PacketWrapper getPacket() {
        return wrapped;
    }


    @Override
    public int getKind() {
        return -1;
    }
}
