package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.util.binary.BinaryIO;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the ICQ meta commands (family 0x15): a little-endian header in TLV 1 (length, uin, key, sequence number) around the body of the command.
 */
public abstract class AbstractCmd extends BaseCmd
{
    /** The key of an offline message (0x0041). */
    public static final CmdKey OFFLINE_MESSAGE = IcqConfig.META_OFFLINE_MSG;

    private final long uin;
    private final CmdKey key;
    private final int sequence;
    private final ByteBlock body;

    /** A reply read from its packet: the header of TLV 1 and the body after it. */
    protected AbstractCmd(int subType, SnacPacket packet)
    {
        super(subType, 0);
        ByteBlock data = IcqConfig.metaData(packet);
        this.uin = BinaryIO.readDword(data, 2);
        this.key = IcqConfig.getKey(packet);
        this.sequence = BinaryIO.readWord(data, 8);
        this.body = data.sliceFrom(key.getSubType() != 0 ? 12 : 10);
    }

    /** A request of the account uin with the key and the sequence number. */
    protected AbstractCmd(int subType, long uin, CmdKey key, int sequence)
    {
        super(subType, 0);
        this.uin = uin;
        this.key = key;
        this.sequence = sequence;
        this.body = null;
    }




    /** The bytes after the header of a reply; null for a request. */
    public ByteBlock getBody()
    {
        return body;
    }

    /**
     * Wraps the body in TLV 1 with the little-endian meta header: the length of what follows,
     * the uin, the key's type, the sequence number and the key's subtype if it has one.
     */
    public void writeData(OutputStream out) throws IOException
    {
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        BinaryIO.writeDword(meta, uin);
        BinaryIO.writeWord(meta, key.getType());
        BinaryIO.writeWord(meta, sequence);
        if (key.getSubType() != 0) BinaryIO.writeWord(meta, key.getSubType());
        writeBody(meta);
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        BinaryIO.writeWord(value, meta.size());
        meta.writeTo(value);
        new Tlv(0x0001, value.toByteArray()).write(out);
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[uin " + uin + " key " + key + " seq " + sequence + "]";
    }
}
