/*
 * Parses the extra email addresses of a user's info. onReadFields reads a one-byte count, then for
 * each entry skips a publish byte and reads a string. onWriteFields writes the same layout with
 * each publish byte set to 0.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.binary.BinaryIO;
import com.zalrelix.eim.util.bytes.StreamUtil;
import com.zalrelix.eim.util.exception.ShortUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The more email addresses of a user (meta reply 0x00EB): a count, then a publish flag and an address each.
 */
public class MetaEmailInfoCmd extends MetaInfoRequestCmd
{
    private String[] emails = new String[0];

    public MetaEmailInfoCmd(SnacPacket packet)
    {
        super(packet);
    }

    @Override
    protected void onReadFields(InputStream in) throws IOException
    {
        int count = in.read();
        // in.read() returns -1 at the end of the stream, so Math.max turns that into an empty
        // array instead of a negative array size.
        emails = new String[Math.max(0, count)];
        for (int i = 0; i < emails.length; i++)
        {
            // The publish flag is read only to move past it and is not kept.
            in.read();
            emails[i] = StreamUtil.readString(in);
        }
    }

    @Override
    protected void onWriteFields(OutputStream out) throws IOException
    {
        out.write(emails.length);
        for (String email : emails)
        {
            out.write(0);
            StreamUtil.writeString(out, email);
        }
    }

    public String[] getEmails()
    {
        // Returns a copy, so changes made by a caller do not reach the stored array.
        return emails.clone();
    }
}
