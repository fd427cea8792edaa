package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ImService;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.command.file.RvFileInfo;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rendezvous sessions of the messaging service.
 */
public final class RvConnectionManager
{
    private final List<RvListener> listeners = new CopyOnWriteArrayList<RvListener>();
    private final ImService service;
    /** The transfers under way, by their rendezvous cookie. */
    private final Map<ByteBlock, RvFileTransfer> transfers = new ConcurrentHashMap<ByteBlock, RvFileTransfer>();

    public RvConnectionManager(ImService service)
    {
        this.service = service;
    }

    public void addRvListener(RvListener listener)
    {
        listeners.add(listener);
    }

    public void removeRvListener(RvListener listener)
    {
        listeners.remove(listener);
    }

    void add(RvFileTransfer transfer)
    {
        transfers.put(transfer.cookie, transfer);
    }

    void remove(RvFileTransfer transfer)
    {
        transfers.remove(transfer.cookie, transfer);
    }

    /**
     * A file-transfer rendezvous from the buddy (ICBM channel 2): a proposal (type 0, TLV 3 the
     * address and TLV 5 the port to connect to, TLV 0x2711 the files) goes to the listeners, a
     * cancel (1) or accept (2) to the transfer of its cookie.
     */
    public void onRendezvous(ImService service, ScreenName from, int type, ByteBlock cookie, TlvBlock tlvs)
    {
        RvFileTransfer transfer = transfers.get(cookie);
        if (type == 1 && transfer != null) transfer.remoteCancel();
        else if (type == 2 && transfer != null) transfer.accepted();
        else if (type == 0 && tlvs.has(0x2711) && tlvs.has(0x03) && tlvs.has(0x05))
        {
            ByteBlock info = tlvs.getTlv(0x2711).getData();
            int end = 8;
            while (end < info.getLength() && info.get(end) != 0) end++;
            RvFileInfo fileInfo = new RvFileInfo(info.getUShort(2), info.getUInt(4), new String(info.slice(8, end - 8).toByteArray(), StandardCharsets.UTF_8));
            InetSocketAddress address;
            try
            {
                address = new InetSocketAddress(InetAddress.getByAddress(tlvs.getTlv(0x03).getData().toByteArray()), tlvs.getShort(0x05));
            }
            catch (UnknownHostException e)
            {
                return;
            }
            RvFileTransfer.Incoming incoming = new RvFileTransfer.Incoming(this, service, from, cookie, fileInfo, address);
            add(incoming);
            for (RvListener listener : listeners) listener.onEvent(this, incoming);
        }
    }

    /** A transfer of files to the buddy, to fill and propose. */
    public FileSendSession createOutgoingFileTransfer(ScreenName buddy)
    {
        return new RvFileTransfer.Outgoing(this, service, buddy);
    }
}
