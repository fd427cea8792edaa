/*
 * Reads and writes a background record as TLVs: 0x0064 holds the school, 0x006E the specialty and
 * 0x0078 the code. The record is sent under command type 0x00A0.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;

/**
 * The background record of a directory entry: school, specialty and a code.
 */
final class BackgroundInfo extends AbstractTlvCmd
{
    String school;
    String specialty;
    /**
     * -1 marks the code as unset. onWriteFields leaves out the code TLV in that case, just as it
     * leaves out null strings.
     */
    int code = -1;

    @Override
    protected void onReadFields(TlvBlock reader)
    {
        school = reader.getString(0x0064);
        specialty = reader.getString(0x006e);
        code = (int) reader.getNumber(0x0078);
    }

    @Override
    protected void onWriteFields(TlvBlock writer)
    {
        if (school != null) writer.add(Tlv.fromString(0x0064, school));
        if (specialty != null) writer.add(Tlv.fromString(0x006e, specialty));
        if (code != -1) writer.add(Tlv.fromInt(0x0078, code));
    }

    @Override
    protected int getCmdType()
    {
        return 0x00a0;
    }
}
