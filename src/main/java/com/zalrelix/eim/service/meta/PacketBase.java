/*
 * Abstract base for objects that encode themselves as one Tlv through toPacket, sharing a table of
 * package-private tag numbers.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;

public abstract class PacketBase {
    /**
     * The number in each name is the tag's decimal value, for example 0x0064 is 100 and 0x0186 is
     * 390; names differing only in the trailing letter hold the same value.
     */
    static final int            TAG_100A                = 0x0064;
    static final int            TAG_110A                = 0x006e;
    static final int            TAG_120A                = 0x0078;
    static final int            TAG_390                 = 0x0186;
    static final int            TAG_140A                = 0x008c;
    static final int            TAG_200                 = 0x00c8;
    static final int            TAG_150                 = 0x0096;
    /**
     * Equal to TAG_100A, so checks against either constant match the same tag; two such constants
     * cannot both be case labels in one switch, because duplicate case values do not compile.
     */
    static final int            TAG_100B                = 0x0064; 
    static final int            TAG_110B                = 0x006e;
    static final int            TAG_120B                = 0x0078;
    static final int            TAG_140B                = 0x008c;
    static final int            TAG_130A                = 0x0082;
    static final int            TAG_160                 = 0x00a0;
    static final int            TAG_100C                = 0x0064; 
    static final int            TAG_110C                = 0x006e;
    static final int            TAG_120C                = 0x0078;
    static final int            TAG_140C                = 0x008c;
    static final int            TAG_280                 = 0x0118;
    static final int            TAG_170A                = 0x00aa;
    static final int            TAG_180A                = 0x00b4;
    static final int            TAG_190A                = 0x00be;
    static final int            TAG_210                 = 0x00d2;
    static final int            TAG_200B                = 0x00c8;
    static final int            TAG_110D                = 0x006e;
    static final int            TAG_100D                = 0x0064;
    static final int            TAG_125                 = 0x007d;
    static final int            TAG_120D                = 0x0078;
    static final int            TAG_130B                = 0x0082;
    static final int            TAG_170B                = 0x00aa;
    static final int            TAG_180B                = 0x00b4;
    static final int            TAG_190B                = 0x00be;
    static final int            TAG_300                 = 0x012c;
    static final int            TAG_130C                = 0x0082;
    static final int            TAG_250                 = 0x00fa;
    static final int            TAG_420                 = 0x01a4;
    static final int            TAG_380                 = 0x017c;
    static final int            TAG_410                 = 0x019a;
    static final int            TAG_490                 = 0x01ea;
    static final int            TAG_290                 = 0x0122;

    /**
     * TlvFieldsCmd and TlvListCmd write these tag values as literals, including 0x0096 and 0x008c
     * as their command types, so editing a constant here does not change their encoding.
     */
    protected abstract Tlv toPacket ();
}
