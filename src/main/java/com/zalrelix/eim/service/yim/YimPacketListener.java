/*
 * Callback interface through which parsed protocol packets are delivered one at a time.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.service.packet.ParsedPacket;

public interface YimPacketListener {

    public void onPacket(final ParsedPacket chatPacket);
}
