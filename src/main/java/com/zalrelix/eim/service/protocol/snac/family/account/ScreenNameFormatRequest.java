package com.zalrelix.eim.service.protocol.snac.family.account;

import com.zalrelix.eim.service.oscar.protocol.snac.generic.FamilyVersion;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Changes the format of the own screen name (account admin 07/04).
 */
public final class ScreenNameFormatRequest extends SnacCommand
{
    public static final FamilyVersion SERVICE_TYPE = FamilyVersion.create(0x07, 1, 0x0010, 0x0629);

    private final String screenName;
    private final String email;

    /** Asks to write the own screen name as given (spacing and case); email may be null. */
    public ScreenNameFormatRequest(String screenName, String email)
    {
        super(0x07, 0x04);
        this.screenName = screenName;
        this.email = email;
    }

    public void writeBody(OutputStream out) throws IOException
    {
        TlvBlock tlvs = new TlvBlock();
        tlvs.add(Tlv.fromString(0x01, screenName));
        if (email != null) tlvs.add(Tlv.fromString(0x11, email));
        tlvs.write(out);
    }
}
