/*
 * Wraps a subclass's fields in one outer record for TlvCmdBase. On write, onWriteFields fills a
 * fresh TlvBlock, and only a non-empty block is added as a type word 0x01, a length word and the
 * block. On read, a header of type 0x01 with a positive length has its payload parsed and passed
 * to onReadFields. Both hooks do nothing unless overridden.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.util.exception.ByteUtil;

import java.util.Collection;

abstract class AbstractTlvCmd extends TlvCmdBase {
    
    @Override
    protected void writeTlvs (Collection tlvs) {
        TlvBlock tw = TlvParser.newBlock ();
        onWriteFields (tw);
        if (tw.getCount () > 0) {
            // only add when there is data
            tlvs.add (ByteBlock.wrap (ByteUtil.shortToBytes (0x01)));
            tlvs.add (ByteBlock.wrap (ByteUtil.shortToBytes (tw.getLength ())));
            tlvs.add (tw);
        }
    }
    
    @Override
    protected void readTlvs (ByteBlock data) {
        // The length must exceed 4 so that the 4-byte type and length header is followed by at
        // least one payload byte.
        if (data.getLength () > 4) {
            // at least type and len larger than 0
            final int type = ByteUtil.readShort (data, 0);
            final int len = ByteUtil.readShort (data, 2);
            if (type == 0x01 && len > 0) {
                onReadFields (TlvParser.parse (data.slice (4, len)));
            }
        }
    }
    
    protected void onWriteFields (TlvBlock tw) {}
    
    protected void onReadFields (TlvBlock tr) {}
}
