package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A user found by a search (meta reply 0x01A4).
 */
public class MetaSearchResultCmd extends MetaInfoRequestCmd
{
    public MetaSearchResultCmd(SnacPacket packet)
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
