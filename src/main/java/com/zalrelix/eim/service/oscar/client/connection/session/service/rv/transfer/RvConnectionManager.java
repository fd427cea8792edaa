package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ImService;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rendezvous sessions of the messaging service.
 */
public final class RvConnectionManager
{
    private final List<RvListener> listeners = new CopyOnWriteArrayList<RvListener>();

    public void addRvListener(RvListener listener)
    {
        listeners.add(listener);
    }

    public void removeRvListener(RvListener listener)
    {
        listeners.remove(listener);
    }


    /** A file-transfer rendezvous from the buddy (ICBM channel 2). */
    public void onRendezvous(ImService service, ScreenName from, int type, ByteBlock cookie, TlvBlock tlvs)
    {
    }

    /** A transfer of files to the buddy, to fill and propose. */
    public FileSendSession createOutgoingFileTransfer(ScreenName buddy)
    {
        throw new UnsupportedOperationException("file transfers come with the rendezvous service");
    }
}
