/*
 * Handles buddy arrival and departure packets by updating the shared BuddyInfo from the
 * connection's BuddyInfoManager. It then calls this service's own listeners, fires manager change
 * events, and, for away buddies, sends a 02/05 request whose answer fills in the away message
 * later.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.buddy;

import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;
import java.io.IOException;
import java.io.OutputStream;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.BuddyInfo;
import com.zalrelix.eim.service.oscar.client.connection.BuddyInfoManager;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.snac.event.SnacPacketEvent;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The buddy presence service (family 3).
 */
public class BuddyService extends AbstractService
{
    /**
     * Copy-on-write lets a listener add or remove listeners while a dispatch loop is iterating.
     */
    private final List<BuddyServiceListener> listeners = new CopyOnWriteArrayList<BuddyServiceListener>();

    public BuddyService(OscarConnection connection)
    {
        // Family 3, announced with version 1.
        super(connection, new ServiceConfig(1), 0x03);
    }

    public void addBuddyListener(BuddyServiceListener listener)
    {
        listeners.add(listener);
    }

    public void removeBuddyListener(BuddyServiceListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * A buddy came online or changed (03/0B): its info takes the user info block's flags (away,
     * 0x20 of TLV 1), times (TLVs 3 and 4), ICQ status (TLV 6), capabilities (TLV 0x0D) and
     * available message (TLV 0x1D); or it went offline (03/0C).
     */
    public void onSnacPacket(SnacPacketEvent event)
    {
        SnacPacket packet = event.getSnacPacket();
        if (packet.getSubtype() != 0x0b && packet.getSubtype() != 0x0c) return;
        UserInfo user = UserInfo.read(packet.getBody());
        ScreenName buddy = new ScreenName(user.getScreenName());
        BuddyInfoManager manager = getConnection().getBuddyInfoManager();
        BuddyInfo info = manager.getBuddyInfo(buddy);
        // Read before any update, so the "online" change fires only on a real transition.
        boolean wasOnline = info.isOnline();
        if (packet.getSubtype() == 0x0c)
        {
            info.setOnline(false);
            // Listeners hear every offline packet, even for a buddy already offline. The manager
            // event fires only if the buddy was online.
            for (BuddyServiceListener listener : listeners) listener.buddyOffline(this, buddy);
            if (wasOnline) manager.fireChanged(buddy, "online", true, false);
            return;
        }
        TlvBlock tlvs = user.getTlvs();
        long flags = tlvs.getNumber(0x01);
        long since = tlvs.getNumber(0x03);
        long idleMinutes = tlvs.getNumber(0x04);
        info.setOnline(true);
        // A flags value of -1 counts as not away. Otherwise bit 0x20 decides.
        info.setAway(flags != -1 && (flags & 0x20) != 0);
        // TLV 3 is in seconds. For example, 1000 gives Date(1,000,000 ms). Zero or negative clears
        // the value.
        info.setOnlineSince(since > 0 ? new Date(since * 1000) : null);
        // Idle minutes count back from now. For example, 5 gives now minus 300,000 ms.
        info.setIdleSince(idleMinutes > 0 ? new Date(System.currentTimeMillis() - idleMinutes * 60000) : null);
        info.setIcqStatus(tlvs.getNumber(0x06));
        info.setStatusMessage(availableMessage(tlvs.getTlv(0x1d)));
        // Without TLV 0x0D, the previously stored capabilities stay. Each capability is 16 bytes,
        // so 40 bytes yield two and the last 8 bytes are ignored.
        if (tlvs.has(0x0d))
        {
            Set<ByteBlock> caps = new HashSet<ByteBlock>();
            ByteBlock data = tlvs.getTlv(0x0d).getData();
            for (int i = 0; i + 16 <= data.getLength(); i += 16) caps.add(data.slice(i, 16));
            info.setCapabilities(caps);
        }
        getConnection().getIconManager().hashArrived(buddy, tlvs.getTlv(0x1d));
        for (BuddyServiceListener listener : listeners) listener.buddyOnline(this, buddy, user);
        if (!wasOnline) manager.fireChanged(buddy, "online", false, true);
        else manager.fireStatusUpdated(buddy);
        // Every update that shows the buddy away sends a fresh request.
        if (info.isAway()) requestAwayMessage(buddy, info);
    }

    /**
     * Asks for the away message of an away buddy (02/05, type 3); the answer (02/06: user info,
     * then TLV 4 with the text) goes into the buddy's info as "awayMessage".
     */
    private void requestAwayMessage(final ScreenName buddy, final BuddyInfo info)
    {
        final byte[] name = buddy.getNormalized().getBytes(StandardCharsets.US_ASCII);
        sendRequest(new SnacCommand(0x02, 0x05)
        {
            public void writeBody(OutputStream out) throws IOException
            {
                // The two bytes 0 and 3 are type 3 as a big-endian short, followed by the name
                // length in one byte and then the name.
                out.write(new byte[] { 0, 3, (byte) name.length });
                out.write(name);
            }
        }, new SnacEventAdapter()
        {
            public void onResponse(SnacResponseEvent event)
            {
                ByteBlock body = event.getSnacPacket().getBody();
                if (event.getSnacPacket().getSubtype() != 0x06) return;
                // The user info block at the start of the answer is skipped by its total size, and
                // the rest is parsed as TLVs.
                Tlv away = TlvParser.parse(body.sliceFrom(UserInfo.read(body).getTotalSize())).getTlv(0x04);
                if (away == null) return;
                String old = info.getAwayMessage();
                info.setAwayMessage(new String(away.getData().toByteArray(), StandardCharsets.UTF_8));
                getConnection().getBuddyInfoManager().fireChanged(buddy, "awayMessage", old, info.getAwayMessage());
            }
        });
    }

    /** The text of the available-message item (type 2) of TLV 0x1D, or null. */
    private static String availableMessage(Tlv tlv)
    {
        if (tlv == null) return null;
        ByteBlock data = tlv.getData();
        // Each item has a 2-byte type, a byte at +2, and a length byte at +3, followed by that
        // many data bytes. The next item starts 4 + length later. For example, the bytes 00 02 xx
        // 07 00 05 "hello" return "hello".
        for (int at = 0; at + 4 <= data.getLength(); at += 4 + data.get(at + 3))
        {
            if (data.getUShort(at) == 2 && data.get(at + 3) >= 2)
            {
                int length = data.getUShort(at + 4);
                return new String(data.slice(at + 6, length).toByteArray(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
