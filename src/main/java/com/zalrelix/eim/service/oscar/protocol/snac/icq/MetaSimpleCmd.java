/*
 * Handles a meta reply that carries no fields. The packet goes straight to the MetaInfoRequestCmd
 * constructor, and both field hooks are empty, so reading takes nothing from the stream and
 * writing adds nothing.
 */
package com.zalrelix.eim.service.oscar.protocol.snac.icq;

import com.zalrelix.eim.service.meta.MetaInfoRequestCmd;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A meta reply with no fields.
 */
public class MetaSimpleCmd extends MetaInfoRequestCmd
{
    public MetaSimpleCmd(SnacPacket packet)
    {
        super(packet);
    }

    @Override
    protected void onReadFields(InputStream in)
    {
    }

    @Override
    protected void onWriteFields(OutputStream out)
    {
    }
}
