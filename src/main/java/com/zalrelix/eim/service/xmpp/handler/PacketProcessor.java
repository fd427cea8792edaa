/*
 * Contract for handling one received packet together with the inbound queue it arrived on.
 */
package com.zalrelix.eim.service.xmpp.handler;

import com.zalrelix.eim.service.xmpp.connection.PacketQueue;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

public interface PacketProcessor {

	/**
	 * Process a received packet.
	 */
	public void processPacket(Packet packet, PacketQueue xmppInQueue);

}
