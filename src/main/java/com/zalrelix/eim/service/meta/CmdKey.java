/*
 * Immutable type and subtype pair used to identify meta commands; the one-argument constructor
 * sets subtype 0, equals and hashCode use only the two ints, and toString leaves out a zero
 * subtype.
 */
package com.zalrelix.eim.service.meta;

public class CmdKey {
    private final int type;
    private final int subType;

    public CmdKey (int type) {
        this (type, 0x0000);
    }

    public CmdKey (int type, int subType) {
        this.type = type;
        this.subType = subType;
    }

    public int getType () {
        return type;
    }

    public int getSubType () {
        return subType;
    }

    public String toString () {
        if (0 != subType)
            return ("(" + type + ", " + subType + ")");
        return ("(" + type + ")");
    }

    public boolean equals (Object obj) {
        if (null == obj) {
            return false;
        }
        if (false == (obj instanceof CmdKey)) {
            return false;
        }
        CmdKey cmp = (CmdKey) obj;
        return ((type == cmp.type) &&
            (subType == cmp.subType));
    }

    /**
     * Shifting the subtype into the high half keeps swapped pairs apart: (1, 2) hashes to
     * 1^0x20000 and (2, 1) to 2^0x10000.
     */
    public int hashCode () {
        return type ^(subType << 16);
    }
}
