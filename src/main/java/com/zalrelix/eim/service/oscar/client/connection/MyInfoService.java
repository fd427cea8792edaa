package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.protocol.snac.status.IpAddressInfo;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The own info the account publishes: visibility and ICQ status, available message, idle time, local address (family 1).
 */
public final class MyInfoService
{
    private final OscarConnection connection;
    private volatile boolean visible = true;
    private volatile long icqStatus;

    MyInfoService(OscarConnection connection)
    {
        this.connection = connection;
    }

    /** Shows or hides the account from the other users (status flag 0x100 of TLV 6). */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
        sendStatus();
    }

    /** Records the ICQ status bits and sends them with the visibility. */
    public void notifyStatusChange(long status)
    {
        this.icqStatus = status < 0 ? 0 : status;
        sendStatus();
    }

    private void sendStatus()
    {
        TlvBlock tlvs = new TlvBlock();
        tlvs.add(Tlv.fromInt(0x06, (visible ? 0 : 0x100) | icqStatus));
        send(0x01, 0x1e, tlvs);
    }

    /** The available message others see (TLV 0x1D of 01/1E); null clears it. */
    public void setStatusMessage(String message)
    {
        byte[] text = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
        byte[] item = new byte[4 + 2 + text.length + 2];
        item[0] = 0;
        item[1] = 2;
        item[2] = 4;
        item[3] = (byte) (text.length + 4);
        item[4] = (byte) (text.length >> 8);
        item[5] = (byte) text.length;
        System.arraycopy(text, 0, item, 6, text.length);
        TlvBlock tlvs = new TlvBlock();
        tlvs.add(new Tlv(0x1d, item));
        send(0x01, 0x1e, tlvs);
    }

    /** Reports the account idle since the time (01/11); at least one second, as 0 means active. */
    public void setIdleSince(Date since)
    {
        long seconds = Math.max(1, (System.currentTimeMillis() - since.getTime()) / 1000);
        sendIdle(seconds);
    }

    public void clearIdle()
    {
        sendIdle(0);
    }

    private void sendIdle(final long seconds)
    {
        connection.getSnacProcessor().getRequestSender().send(new SnacCommand(0x01, 0x11)
        {
            public void writeBody(OutputStream out) throws IOException
            {
                out.write(new byte[] { (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds });
            }
        }, null);
    }

    /** Publishes the local address for direct connections (TLV 0x0C of 01/1E). */
    public void setLocalAddress(IpAddressInfo address)
    {
        byte[] dc = new byte[37];
        System.arraycopy(address.getAddress(), 0, dc, 0, 4);
        dc[8] = 0x04;
        dc[10] = 0x08;
        TlvBlock tlvs = new TlvBlock();
        tlvs.add(new Tlv(0x0c, dc));
        send(0x01, 0x1e, tlvs);
    }

    private void send(int family, int subtype, final TlvBlock tlvs)
    {
        connection.getSnacProcessor().getRequestSender().send(new SnacCommand(family, subtype)
        {
            public void writeBody(OutputStream out) throws IOException
            {
                tlvs.write(out);
            }
        }, null);
    }
}
