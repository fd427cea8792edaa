/*
 * Reads and writes the fields after the meta header in one fixed order through the two hooks: four
 * strings, two flag bytes and then the gender. The flag bytes are dropped on read and written as
 * 0, so only the strings and the gender survive a read followed by a write.
 */
package com.zalrelix.eim.service.oscar.protocol.snac.icq;

import com.zalrelix.eim.service.meta.MetaInfoRequestCmd;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.bytes.StreamUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The short info of a user (meta reply 0x0104): nick, names, email, the authorization and web-aware flags and the gender.
 */
public class MetaShortInfoReplyCmd extends MetaInfoRequestCmd
{
    private String nickName;
    private String firstName;
    private String lastName;
    private String email;
    private byte gender;

    public MetaShortInfoReplyCmd(SnacPacket packet)
    {
        super(packet);
    }

    @Override
    protected void onReadFields(InputStream in) throws IOException
    {
        nickName = StreamUtil.readString(in);
        firstName = StreamUtil.readString(in);
        lastName = StreamUtil.readString(in);
        email = StreamUtil.readString(in);
        // The authorization and web-aware bytes are read and dropped; the read order must match
        // the write order below.
        in.read();
        in.read();
        // At the end of the stream in.read returns -1, which the cast keeps as a gender of -1.
        gender = (byte) in.read();
    }

    @Override
    protected void onWriteFields(OutputStream out) throws IOException
    {
        StreamUtil.writeString(out, nickName);
        StreamUtil.writeString(out, firstName);
        StreamUtil.writeString(out, lastName);
        StreamUtil.writeString(out, email);
        out.write(0);
        out.write(0);
        out.write(gender);
    }

    public String getNickName()
    {
        return nickName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getEmail()
    {
        return email;
    }

    public byte getGender()
    {
        return gender;
    }
}
