/*
 * Holds an ordered list of typed string entries and converts it to and from a counted binary list.
 * writeTlvs emits a short entry count, then for each entry a short size followed by a type TLV 110
 * and a value TLV 100. readTlvs walks the same layout, using each size to slice out one entry and
 * skip to the next, and refills the list through add. findValue then searches the list.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.util.exception.ByteUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

final class TagStringList extends TlvCmdBase {

    /**
     * Keeps insertion order and allows duplicate types; findValue returns the earliest entry of a
     * type.
     */
    private final List entries = new LinkedList();

    // ============================================================================================

    /**
     * Adds an entry with the given type and value.
     */
    public void add(byte type, String value) {
        entries.add(new Entry(type, value));
    }

    /**
     * Returns the value of the first entry with the given type, or null if there is none.
     */
    public String findValue(int type) {
        String info = null;

        for (Entry element : (List<Entry>) entries) {
            // Entry.type is a signed byte, so types above 0x7F are stored as negatives; callers
            // must pass that sign-extended value, since findValue(200) will not match a type
            // written as (byte) 200.
            if (element.type == type) {
                info = element.value;
                break;
            }
        }

        return info;
    }

    // ============================================================================================

    @Override
    protected void writeTlvs(Collection tlvs) {
        int count = entries.size();

        if (count>=0) {
            tlvs.add(ByteBlock.wrap(ByteUtil.shortToBytes(count)));

            for (Entry entry : (List<Entry>) entries) {
                byte[] stringBytes = ByteUtil.stringToBytes(entry.value);
                // The size word is the value byte count plus 10; readTlvs slices exactly that many
                // bytes after it to find the entry's TLVs.
                tlvs.add(ByteBlock.wrap(ByteUtil.shortToBytes(stringBytes.length + 10)));
                tlvs.add(Tlv.fromByte(110, entry.type));
                tlvs.add(new Tlv(100, stringBytes));
            }
        }
    }

    @Override
    protected void readTlvs(ByteBlock data) {
        // Needs more than the two count bytes and a positive count, otherwise the list is left
        // unchanged; beyond that check the count is not used, and the loop runs until the data is
        // used up.
        if (data.length() > 2 && ByteUtil.readShort(data, 0) > 0) {
            ByteBlock infoData = data.sliceFrom(2);

            while (infoData.length() > 0) {
                int infoLen = ByteUtil.readShort(infoData, 0);
                TlvBlock infoReader = TlvParser.parse(infoData.slice(2, infoLen), 2);
                // The cast keeps only the low 8 bits of the number read from tag 110.
                add((byte) infoReader.getByte(110), infoReader
                        .getRawString(100));

                // advance by the size of the info
                infoData = infoData.sliceFrom(2 + infoLen);
            }
        }
    }

    @Override
    protected int getCmdType() {
        return 0xC8;
    }

    // ============================================================================================

    protected static class Entry {

        public static final byte TYPE_ONE = 0x01;

        public static final byte TYPE_TWO = 0x02;

        public static final byte TYPE_THREE = 0x03;

        public static final byte TYPE_FOUR = 0x04;

        public static final byte TYPE_FIVE = 0x05;

        private final byte type;

        private final String value;

        private Entry(byte type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
