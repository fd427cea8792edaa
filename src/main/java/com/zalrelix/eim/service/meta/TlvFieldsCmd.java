/*
 * Maps four optional strings and one int to entries inside the outer record built by
 * AbstractTlvCmd, and reports 0x0096 as its command type. Writing skips null strings and an int of
 * -1, while reading assigns all five fields from the parsed block.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;

final class TlvFieldsCmd extends AbstractTlvCmd {
    
    protected String stringFieldA;
    protected String stringFieldB;
    protected String stringFieldC;
    protected String stringFieldD;
    
    protected int intField;
    
    @Override
    protected void onWriteFields (TlvBlock tw) {
        if (this.stringFieldA != null) tw.add (Tlv.fromString (0x0064  /* TAG_100B    */, this.stringFieldA));
        if (this.stringFieldB != null) tw.add (Tlv.fromString (0x006e  /* TAG_110B    */, this.stringFieldB));
        if (this.stringFieldC != null) tw.add (Tlv.fromString (0x0078  /* TAG_120B    */, this.stringFieldC));
        if (this.stringFieldD != null) tw.add (Tlv.fromString (0x0082  /* TAG_130B    */, this.stringFieldD));
        // Only -1 marks the int as unset; a new object's default of 0 is therefore written as an
        // entry.
        if (this.intField != -1) tw.add (Tlv.fromInt (0x008c  /* TAG_140B    */, this.intField));
    }
    
    @Override
    protected void onReadFields (TlvBlock tr) {
        this.stringFieldA= tr.getString (0x0064  /* TAG_100B    */);
        this.stringFieldB= tr.getString (0x006e  /* TAG_110B    */);
        this.stringFieldC= tr.getString (0x0078  /* TAG_120B    */);
        this.stringFieldD= tr.getString (0x0082  /* TAG_130B    */);
        this.intField= (int) tr.getNumber (0x008c /* TAG_140B    */);
    }
    
    @Override
    protected int getCmdType () {
        return 0x0096 /* TAG_150               */;
    }
}
