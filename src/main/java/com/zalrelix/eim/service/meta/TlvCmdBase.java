package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import java.util.Collection;

/**
 * A record of a directory entry (ICQ meta TLV data): how it writes and reads itself.
 */
abstract class TlvCmdBase
{
    /** Adds the parts of the record (ByteBlock, Tlv or TlvBlock) to the collection, in order. */
    protected abstract void writeTlvs(Collection tlvs);

    /** Reads the record from its data. */
    protected abstract void readTlvs(ByteBlock data);

    /** The tag of the record in a directory entry. */
    protected abstract int getCmdType();
}
