/*
 * Declares one write call per profile field, covering names, home, origin and work address and
 * phone data, gender, marital status, home and work web pages, notes, a date and a time zone.
 * Generic calls also take a string with a flag, arrays of strings and flags, an int triple, or a
 * single int or boolean. Only signatures are fixed here; the encoding and any ordering between
 * calls are left to each implementation.
 */
package com.zalrelix.eim.service.meta;

import java.util.Date;

public interface TlvWriter {

    void writeNickName(String value);

    void writeFirstName(String value);

    void writeLastName(String value);

    void writeStringFlag(String value, boolean flag);

    /**
     * The string and flag arrays are passed separately; how their lengths must relate is up to the
     * implementation.
     */
    void writeStringArrayFlags(String[] values, boolean[] flags);

    void writeHomeCountry(int value);

    void writeHomeCity(String value);

    void writeHomeState(String value);

    void writeHomePhone(String value);

    void writeHomeFax(String value);

    void writeHomeAddress(String value);

    void writeCellPhone(String value);

    void writeHomeZip(String value);

    void writeBoolean(boolean flag);

    void writeBooleanFlag(boolean flag);

    void writeGender(int value);

    void writeMaritalStatus(int value);

    void writeHomePage(String value);

    void writeDate(Date date);

    void writeIntTriple(int first, int second, int third);

    void writeOriginCity(String value);

    void writeOriginState(String value);

    void writeOriginCountry(int value);

    void writeWorkCity(String value);

    void writeWorkState(String value);

    void writeWorkPhone(String value);

    void writeWorkFax(String value);

    void writeWorkAddress(String value);

    void writeWorkZip(String value);

    void writeWorkCountry(int value);

    void writeWorkCompany(String value);

    void writeWorkDepartment(String value);

    void writeWorkPosition(String value);

    void writeIntValue(int value);

    void writeWorkWebPage(String value);

    void writeNotes(String value);

    /**
     * Takes an int array together with a String array; their pairing rules are set by the
     * implementation.
     */
    void writeIntArrayStrings(int[] values, String[] strings);

    void writeTimeZone(int value);
}
