package com.zalrelix.eim.service.meta;

import java.util.Date;

/**
 * Sink for typed values, one method per value shape. The interface fixes no encoding, write order
 * or null handling; those belong to each implementation.
 */
public interface TlvWriter {

    void writeStringH(String value);

    void writeStringLong(String value);

    void writeStringD(String value);

    void writeStringFlag(String value, boolean flag);

    /**
     * Takes two arrays side by side. Nothing here states how arrays of differing length are
     * treated.
     */
    void writeStringArrayFlags(String[] values, boolean[] flags);

    void writeIntInt2(int value);

    void writeStringGoto(String value);

    void writeStringByte(String value);

    void writeStringG(String value);

    void writeStringIf2(String value);

    void writeStringE(String value);

    void writeStringI(String value);

    void writeStringChar(String value);

    void writeBoolean(boolean flag);

    void writeBooleanFlag(boolean flag);

    void writeIntTry2(int value);

    void writeIntDo2(int value);

    void writeStringTry(String value);

    void writeDate(Date date);

    void writeIntTriple(int first, int second, int third);

    void writeStringElse(String value);

    void writeStringVoid(String value);

    void writeIntNew3(int value);

    void writeStringJ(String value);

    void writeStringInt(String value);

    void writeStringF(String value);

    void writeStringFor2(String value);

    void writeStringC(String value);

    void writeStringNull(String value);

    void writeIntFor(int value);

    void writeStringCase(String value);

    void writeStringB(String value);

    void writeStringK(String value);

    void writeIntValue(int value);

    void writeStringDo(String value);

    void writeStringNew(String value);

    void writeIntArrayStrings(int[] values, String[] strings);

    void writeIntIf(int value);
}
