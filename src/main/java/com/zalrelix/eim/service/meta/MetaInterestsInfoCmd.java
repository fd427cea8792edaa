package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The interests of a user (meta reply 0x00F0), one part of a full-info reply.
 */
public class MetaInterestsInfoCmd extends MetaInfoRequestCmd
{
    public MetaInterestsInfoCmd(SnacPacket packet)
    {
        super(packet);
    }

    /** No caller reads this part's fields; the reply only counts toward the whole. */
    @Override
    protected void onReadFields(InputStream in)
    {
    }

    @Override
    protected void onWriteFields(OutputStream out)
    {
    }
}
