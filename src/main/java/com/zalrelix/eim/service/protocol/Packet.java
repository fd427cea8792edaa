/*
 * Any outgoing request that renders itself to wire text.
 */
package com.zalrelix.eim.service.protocol;

public interface Packet extends ProtocolKeys {
   String serialize();
}
