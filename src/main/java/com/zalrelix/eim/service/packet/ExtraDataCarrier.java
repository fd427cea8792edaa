/*
 * Marks packets for which PacketCodec writes a marker pair after the encoded body.
 */
package com.zalrelix.eim.service.packet;

public interface ExtraDataCarrier {
}
