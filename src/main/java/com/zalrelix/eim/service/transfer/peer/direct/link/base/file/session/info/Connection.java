package com.zalrelix.eim.service.transfer.peer.direct.link.base.file.session.info;

import java.nio.channels.SocketChannel;

/**
 * The open peer connection of a transfer session.
 */
public class Connection
{
    private final SocketChannel channel;

    public Connection(SocketChannel channel)
    {
        this.channel = channel;
    }
}
