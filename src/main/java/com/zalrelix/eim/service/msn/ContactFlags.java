/*
 * Packs a contact's capability bits and a small type number into one int. Single bits below
 * 0x10000000 are independent flags, and the type is stored as a multiple of 0x10000000 on top of
 * them. Instances come from fromBits, which wraps a raw value unchecked, or from fromRole, which
 * builds one from an Endpoint. Every setter is private, so a returned instance never changes.
 * Equality and hashing go by the packed int alone.
 */
package com.zalrelix.eim.service.msn;

public final class ContactFlags {
    private static final int FLAG_1 = 0x01;
    private static final int FLAG_4 = 0x04;
    private static final int FLAG_8 = 0x08;
    private static final int FLAG_16 = 0x10;
    private static final int FLAG_32 = 0x20;
    private static final int FLAG_64 = 0x40;
    private static final int FLAG_128 = 0x80;
    private static final int FLAG_512 = 0x200;
    private static final int FLAG_16384 = 0x4000;
    private static final int FLAG_32768 = 0x8000;
    private static final int FLAG_65536 = 0x10000;
    private static final int FLAG_262144 = 0x40000;
    private static final int FLAG_1048576 = 0x100000;

    /**
     * Type unit: setType multiplies by it and getType divides by it, so the type lives in the bits
     * at and above 0x10000000 and leaves the flag masks, all below it, alone. The largest type
     * fromRole sets, 7, gives 0x70000000, still a positive int.
     */
    private static final int TYPE_SHIFT = 0x10000000;
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;

    /**
     * Starts from zero and sets only 0x04, 0x08 and 0x20, giving 0x2C; the false calls clear bits
     * that are already clear. It then adds a type chosen from the role. Example for a role at or
     * above ADVANCED: 0x2C | 0x8000 | 0x40000 = 0x4802C, plus 7 × 0x10000000, gives 0x7004802C. A
     * null role passes the three equality tests and then throws NullPointerException at isAtLeast.
     */
    public static ContactFlags fromRole(Endpoint role) {
        ContactFlags contactFlags = new ContactFlags(0);

        contactFlags.setFlag1(false);
        contactFlags.setFlag4(true);
        contactFlags.setFlag8(true);
        contactFlags.setFlag16(false);
        contactFlags.setFlag32(true);
        contactFlags.setFlag64(false);
        contactFlags.setFlag128(false);
        contactFlags.setFlag512(false);
        contactFlags.setFlag16384(false);
        contactFlags.setFlag65536(false);
        contactFlags.setFlag1048576(false);

        // The equality tests run first, so EXTENDED itself gets type 1 and never reaches the
        // isAtLeast branch, which therefore takes only roles ranked above EXTENDED. A role that
        // matches none of these keeps type 0 and the bare 0x2C.
        if (role== Endpoint.BASE) {
            contactFlags.setType(TYPE_0);
        }
        else if (role==Endpoint.STANDARD) {
            contactFlags.setType(TYPE_1);
        }
        else if (role== Endpoint.EXTENDED) {
            contactFlags.setType(TYPE_1);
        }
        else if (role.isAtLeast(Endpoint.EXTENDED)) {
            if (!role.isAtLeast(Endpoint.ADVANCED)) {
                contactFlags.setType(TYPE_5);
            }
            else {
                contactFlags.setType(TYPE_7);
            }

            // Both extra bits are set only in this branch; setBit ORs them in, so the type already
            // written above is kept.
            contactFlags.setFlag32768(true);
            contactFlags.setFlag262144(true);
        }

        return contactFlags;
    }

    public static ContactFlags fromBits(int flags) {
        return new ContactFlags(flags);
    }

    private int flags;

    private ContactFlags(int flags) {
        setFlags(flags);
    }

    public int getFlags() {
        return flags;
    }

    private void setFlags(int flags) {
        this.flags = flags;
    }

    private boolean hasBit(int mask) {
        return (flags & mask) != 0x0;
    }

    private void setBit(int mask, boolean flag) {
        if (flag) {
            flags |= mask;
        }
        else {
            flags &= ~mask;
        }
    }

    public int getType() {
        // Integer division drops the flag bits. Example: 0x5000002C / 0x10000000 = 5.
        return flags / TYPE_SHIFT;
    }

    private void setType(int value) {
        // The remainder keeps every bit below 0x10000000, and the old type is replaced rather than
        // added to. Example: flags 0x1000002C with value 5 gives 0x2C + 0x50000000 = 0x5000002C.
        flags = flags % TYPE_SHIFT + TYPE_SHIFT * value;
    }

    public boolean isFlag1() {
        return hasBit(FLAG_1);
    }

    private void setFlag1(boolean flag) {
        setBit(FLAG_1, flag);
    }

    public boolean isFlag4() {
        return hasBit(FLAG_4);
    }

    private void setFlag4(boolean flag) {
        setBit(FLAG_4, flag);
    }

    public boolean isFlag8() {
        return hasBit(FLAG_8);
    }

    private void setFlag8(boolean flag) {
        setBit(FLAG_8, flag);
    }

    public boolean isFlag16() {
        return hasBit(FLAG_16);
    }

    private void setFlag16(boolean flag) {
        setBit(FLAG_16, flag);
    }

    public boolean isFlag32() {
        return hasBit(FLAG_32);
    }

    private void setFlag32(boolean flag) {
        setBit(FLAG_32, flag);
    }

    public boolean isFlag64() {
        return hasBit(FLAG_64);
    }

    private void setFlag64(boolean flag) {
        setBit(FLAG_64, flag);
    }

    public boolean isFlag128() {
        return hasBit(FLAG_128);
    }

    private void setFlag128(boolean flag) {
        setBit(FLAG_128, flag);
    }

    public boolean isFlag512() {
        return hasBit(FLAG_512);
    }

    private void setFlag512(boolean flag) {
        setBit(FLAG_512, flag);
    }

    public boolean isFlag16384() {
        return hasBit(FLAG_16384);
    }

    private void setFlag16384(boolean flag) {
        setBit(FLAG_16384, flag);
    }

    public boolean isFlag32768() {
        return hasBit(FLAG_32768);
    }

    private void setFlag32768(boolean flag) {
        setBit(FLAG_32768, flag);
    }

    public boolean isFlag65536() {
        return hasBit(FLAG_65536);
    }

    private void setFlag65536(boolean flag) {
        setBit(FLAG_65536, flag);
    }

    public boolean isFlag262144() {
        return hasBit(FLAG_262144);
    }

    private void setFlag262144(boolean flag) {
        setBit(FLAG_262144, flag);
    }

    public boolean isFlag1048576() {
        return hasBit(FLAG_1048576);
    }

    private void setFlag1048576(boolean flag) {
        setBit(FLAG_1048576, flag);
    }

    @Override
    public String toString() {
        return String.valueOf(flags);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContactFlags)) {
            return false;
        }
        ContactFlags that= (ContactFlags) obj;
        return that.flags == flags;
    }

    @Override
    public int hashCode() {
        // Derived from the same int that equals compares, so equal instances hash alike.
        return 31 * flags;
    }
}
