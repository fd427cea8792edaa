/*
 * Holds one item of the server-stored list and converts it to and from its wire form. parse reads
 * an item from the front of a block, writeTo writes the same layout, and getLength gives that
 * layout's size. The layout is a 2-byte name length, the UTF-8 name, and then group id, item id,
 * type and data length, each 2 bytes, followed by the TLV data.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.util.exception.ByteUtil;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An item of the server-stored list (SSI): name, group id, item id, type (buddy, group, permit, deny, privacy) and its TLVs.
 */
public final class ProtocolEvent
{
    /**
     * These are the values the type field takes for each kind of item; parse stores whatever
     * number it reads.
     */
    public static final int TYPE_BUDDY = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_PERMIT = 2;
    public static final int TYPE_DENY = 3;
    public static final int TYPE_PRIVACY = 4;

    private final String name;
    private final int groupId;
    private final int itemId;
    private final int type;
    private final ByteBlock data;

    public ProtocolEvent(String name, int groupId, int itemId, int type, ByteBlock data)
    {
        this.name = name;
        this.groupId = groupId;
        this.itemId = itemId;
        this.type = type;
        this.data = data;
    }

    /** The item at the start of the block, or null when the block holds no whole item. */
    public static ProtocolEvent parse(ByteBlock block)
    {
        // Ten bytes is the fixed part: the name length plus the four 2-byte fields, as for an item
        // with an empty name and no data.
        if (block.getLength() < 10) return null;
        int nameLength = block.getUShort(0);
        if (block.getLength() < 10 + nameLength) return null;
        // at is the offset of the group id. For example, the name "ab" gives at = 4, the data
        // length at offset 10, and the data starting at offset 12.
        int at = 2 + nameLength;
        int dataLength = block.getUShort(at + 6);
        // A block that ends before the data ends gives null rather than a truncated item.
        if (block.getLength() < at + 8 + dataLength) return null;
        // The name is decoded as UTF-8, the same encoding that getLength and writeTo use, so an
        // item that is parsed and then written keeps its size.
        return new ProtocolEvent(new String(block.slice(2, nameLength).toByteArray(), StandardCharsets.UTF_8),
            block.getUShort(at), block.getUShort(at + 2), block.getUShort(at + 4), block.slice(at + 8, dataLength));
    }

    public String getName()
    {
        return name;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public int getItemId()
    {
        return itemId;
    }

    public int getType()
    {
        return type;
    }

    /** The item's TLVs. */
    public ByteBlock getData()
    {
        return data;
    }

    /** Bytes of the item as written. */
    public int getLength()
    {
        // This matches writeTo byte for byte: 2 bytes of name length, 8 bytes of fields, the name
        // bytes and the data. For example, the name "ab" with 6 data bytes gives 18.
        return 10 + name.getBytes(StandardCharsets.UTF_8).length + data.getLength();
    }

    public void writeTo(OutputStream out) throws IOException
    {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        ByteUtil.writeShort(out, bytes.length);
        out.write(bytes);
        ByteUtil.writeShort(out, groupId);
        ByteUtil.writeShort(out, itemId);
        ByteUtil.writeShort(out, type);
        ByteUtil.writeShort(out, data.getLength());
        data.writeTo(out);
    }

    public String toString()
    {
        return "SsiItem[" + type + " '" + name + "' group " + groupId + " id " + itemId + "]";
    }
}
