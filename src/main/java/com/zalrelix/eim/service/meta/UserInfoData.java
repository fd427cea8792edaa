/*
 * Maps nine profile fields to numbered TLVs for command type 0x0118. onWriteFields adds a TLV only
 * for each string field that is non-null and for field210 unless it is -1. onReadFields fills
 * every field back from the same tags, so a write followed by a read restores the values.
 * defaultFlag is reset to -1 on each read and never reaches the output.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;

final class UserInfoData extends AbstractTlvCmd {

    protected String field170;
    protected String field180;
    protected String field190;
    protected String field200;
    protected int field210;
    protected String field110;
    protected String field125;
    protected String field100;
    protected String field120;

    /**
     * Holds -1 after every read; nothing in this class writes it out.
     */
    protected int defaultFlag;

    // ============================================================================================

    @Override
    protected void onWriteFields(TlvBlock writer) {
        if (field170 != null) writer.add(Tlv.fromString(170, field170));
        if (field180 != null) writer.add(Tlv.fromString(180, field180));
        if (field190 != null) writer.add(Tlv.fromString(190, field190));
        if (field200 != null) writer.add(Tlv.fromString(200, field200));
        // -1 is the unset marker for this int field, so a real value of -1 cannot be sent.
        if (field210 != -1) writer.add(Tlv.fromInt(210, field210));
        if (field110 != null) writer.add(Tlv.fromString(110, field110));
        if (field125 != null) writer.add(Tlv.fromString(125, field125));
        if (field100 != null) writer.add(Tlv.fromString(100, field100));
        // Tag 120 alone uses the raw string form, matched on the read side by getRawString.
        if (field120 != null) writer.add(Tlv.fromRawString(120, field120));
        if (defaultFlag != -1);
    }

    @Override
    protected void onReadFields(TlvBlock reader) {
        field170 = reader.getString(170);
        field180 = reader.getString(180);
        field190 = reader.getString(190);
        field200 = reader.getString(200);
        // The cast narrows the number read from tag 210 to int, dropping any higher bits.
        field210 = (int) reader.getNumber(210);
        field110 = reader.getString(110);
        field125 = reader.getString(125);
        field100 = reader.getString(100);
        field120 = reader.getRawString(120);
        defaultFlag = -1;
    }

    @Override
    protected int getCmdType() {
        return 0x0118;
    }
}
