package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.connection.session.service.ssi.SsiService;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.snac.IconHashInfo;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;
import com.zalrelix.eim.service.ssi.ProtocolEvent;
import com.zalrelix.eim.service.ssi.RuleAddPacket;
import com.zalrelix.eim.service.ssi.SsiModifyItemsCmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The own buddy icon: uploaded to the icon service, its hash kept in the stored list (item type
 * 0x14, TLV 0xD5: flags, hash length, hash), from where the server hands it to the buddies.
 */
public final class IconService
{
    private final OscarConnection connection;
    private int itemId;

    IconService(OscarConnection connection)
    {
        this.connection = connection;
    }

    /** Uploads the own icon to the icon server (family 0x10), then stores its MD5 hash. */
    public void setIcon(final ByteBlock icon)
    {
        connection.getIconManager().upload(icon, new SnacEventAdapter()
        {
            public void onResponse(SnacResponseEvent event)
            {
                if (event.getSnacPacket().getSubtype() == 0x03) storeHash(1, md5(icon.toByteArray()));
            }
        });
    }

    /** Removes the own icon: the stored hash becomes the one of "no icon". */
    public void clearIcon()
    {
        storeHash(0, IconHashInfo.EMPTY.toByteArray());
    }

    private synchronized void storeHash(int flags, byte[] hash)
    {
        SsiService ssi = connection.getSsiService();
        boolean add = itemId == 0;
        if (add) itemId = ssi.allocateItemId(0x14, 0);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(flags);
        data.write(hash.length);
        data.write(hash, 0, hash.length);
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        try
        {
            new Tlv(0xd5, data.toByteArray()).write(tlv);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        ProtocolEvent item = new ProtocolEvent("1", 0, itemId, 0x14, ByteBlock.wrap(tlv.toByteArray()));
        ssi.sendCommand(add ? new RuleAddPacket(item) : new SsiModifyItemsCmd(item));
    }

    private static byte[] md5(byte[] data)
    {
        try
        {
            return MessageDigest.getInstance("MD5").digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
