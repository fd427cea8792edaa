/*
 * Encodes a list of strings for TlvCmdBase and reports 0x008c as its command type. writeTlvs emits
 * a count word, then for each string a length word followed by two Tlvs: tag 0x0078 holding word 0
 * and tag 0x0064 holding the string's bytes. readTlvs walks the same layout, taking each string
 * from the item's 0x0064 entry.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.util.exception.ByteUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class TlvListCmd extends TlvCmdBase {
    
    private final List values= new LinkedList ();
    
    public void addValue (String value) {
        this.values.add (value);
    }
    
    public String[] getValues () {
        // Gives null rather than an empty array when no value was added or read.
        if (this.values.isEmpty ()) return null;
        return (String[]) this.values.toArray (new String [this.values.size ()]);
    }
    
    @Override
    protected void writeTlvs (Collection tlvs) {
        final int size= this.values.size ();
        if (size > 0) {
            tlvs.add (ByteBlock.wrap (ByteUtil.shortToBytes (size)));
            for (Iterator it = this.values.iterator (); it.hasNext ();) {
                final byte[] us7 = ByteUtil.stringToBytes ((String) it.next ());
                // For a 5-byte string the length word is 15; readTlvs relies on this value to step
                // to the next item.
                tlvs.add (ByteBlock.wrap (ByteUtil.shortToBytes (10+ us7.length)));
                tlvs.add (Tlv.fromWord (0x0078 /* TAG_120B                */, 0x0000));
                tlvs.add (new Tlv (0x0064   /* TAG_100B                */, us7));
            }
        }
    }
    
    @Override
    protected void readTlvs (ByteBlock data) {
        if (data.getLength ()> 2) {
            final int size= ByteUtil.readShort (data, 0);
            // The count is only checked for being positive; the loop runs until the data is used
            // up, not count times.
            if (size>0) {
                ByteBlock data2= data.sliceFrom (2);
                while (data2.getLength () > 0) {
                    final int len= ByteUtil.readShort (data2, 0);
                    addValue (TlvParser.parse (data2.slice (2, len), 2).getString (0x0064 /* TAG_100B        */));
                    // Each step skips the 2-byte length word plus len bytes, for example 17 bytes
                    // when len is 15.
                    data2= data2.sliceFrom (2+len);
                }
            }
        }
    }
    
    @Override
    protected int getCmdType () {
        return 0x008c /* TAG_140B               */;
    }
}
