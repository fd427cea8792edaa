package com.zalrelix.eim.service.oscar.protocol.snac.icq;

import com.zalrelix.eim.service.meta.MetaCommands;
import com.zalrelix.eim.service.meta.MetaInfoRequestCmd;
import com.zalrelix.eim.util.binary.BinaryIO;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks for the short info of a user (meta request 0x04BA).
 */
public class MetaShortInfoRequestCmd extends MetaInfoRequestCmd
{
    private final long uin;

    /** Asks, for the account ownUin, the short info of the user uin. */
    public MetaShortInfoRequestCmd(long ownUin, int sequence, long uin)
    {
        super(ownUin, MetaCommands.SHORT_INFO, sequence);
        this.uin = uin;
    }

    /** The user asked about. */
    public long getUin()
    {
        return uin;
    }

    @Override
    protected void onReadFields(InputStream in)
    {
    }

    /** The uin, little-endian. */
    @Override
    protected void onWriteFields(OutputStream out) throws IOException
    {
        BinaryIO.writeDword(out, uin);
    }
}
