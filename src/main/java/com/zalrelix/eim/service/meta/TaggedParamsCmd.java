/*
 * Builds a request body for the META_SET_TAGGED_INFO key as an ordered list of tagged records.
 * Each write call appends one or more TaggedEntry objects, and writeBody writes them out in
 * insertion order. Null strings, non-positive ints, out-of-range time zones and absent array items
 * become placeholder records from emptyEntry instead of being skipped, so the field is still sent.
 * The exception is writeIntArrayStrings, which adds nothing when its arrays are null or differ in
 * length. Repeated calls append duplicate records.
 */
package com.zalrelix.eim.service.meta;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Update user's personal info.
 *
 */
public class TaggedParamsCmd extends IcqCmd  implements TlvWriter {

    /** request */
    public TaggedParamsCmd (long uin, int subType) {
        super (uin, IcqConfig.META_SET_TAGGED_INFO, subType);
        entries = new LinkedList ();
    }

    /** @see MetaCmd#writeBody */
    @Override
    public void writeBody (OutputStream out) throws IOException {
        // Records go out exactly in call order; nothing is sorted or de-duplicated.
        for (Iterator it= entries.iterator (); it.hasNext ();) {
            TaggedEntry e= (TaggedEntry) it.next ();
            e.write (out);
        }
    }

    /**
     * Add nickname record.
     * @param value Value
     */
    public void writeNickName (String value) {
        // Tags mix decimal literals such as 340 and hex literals such as 0x0140, which is 320;
        // each is only the number handed to TaggedEntry.
        addStrEntry (340, value);
    }

    /**
     * Add first name record.
     * @param value Value
     */
    public void writeFirstName (String value) {
        addStrEntry (0x0140, value);
    }

    /**
     * Add last name record.
     * @param value Value
     */
    public void writeLastName (String value) {
        addStrEntry (330, value);
    }

    /**
     * Add string record
     * @param value text
     * @param flag boolean
     */
    public void writeStringFlag (String value, boolean flag) {
        // A null value still yields a tag-350 record; emptyEntry gives it an empty string and a
        // zero byte, the same layout as a real string plus flag.
        if (null == value) {
            entries.add (emptyEntry (350));
        } else {
            final TaggedEntry e= new TaggedEntry (350);
            e.putString (value);
            e.putByte (flag ? 0x0001 : 0x0000);
            entries.add (e);
        }
    }

    /**
     * Add up to 9 strings with flags, padding the rest with empty records
     * @param values texts
     * @param flags flags, one per text
     */
    public void writeStringArrayFlags (String[] values, boolean[] flags) {
        // max stays 0 when either array is null or their lengths differ, and then all nine slots
        // are padded. With 3 values, 3 real records and 6 empty ones are added. Values beyond the
        // ninth are dropped.
        int max= 0;
        if ((null != values) && (null != flags) && (values.length == flags.length)) {
            max= Math.min (9, values.length);
            for (int i= 0; i < max; i++) {
                // A null element takes writeStringFlag's null branch, so its flag is not written.
                writeStringFlag (values [i], flags [i]);
            }
        }
        for (int i= max; i < 9; i++) {
            writeStringFlag (null, false);
        }
    }

    /**
     * Add home country record
     * @param value country code
     */
    public void writeHomeCountry (int value) {
        // Country codes of 0 or less are sent as emptyEntry(420), a single zero word.
        addIntOrEmptyEntry (420, value);
    }

    /**
     * Add home city record
     * @param value city
     */
    public void writeHomeCity (String value) {
        addStrEntry (400, value);
    }

    public void writeHomeState (String value) {
        addStrEntry (410, value);
    }

    public void writeHomePhone (String value) {
        addStrEntry (630, value);
    }

    public void writeHomeFax (String value) {
        addStrEntry (640, value);
    }

    public void writeHomeAddress (String value) {
        addStrEntry (610, value);
    }

    public void writeCellPhone (String value) {
        addStrEntry (650, value);
    }

    public void writeHomeZip (String value) {
        addStrEntry (621, value);
    }

    public void writeBoolean (boolean value) {
        addBoolEntry (760, value);
    }

    public void writeBooleanFlag (boolean value) {
        addBoolEntry (780, value);
    }

    /**
     * Written as one byte through addIntEntry, which has no placeholder case, so every value,
     * including 0, is written as given.
     */
    public void writeGender (int value) {
        addIntEntry (0x017c, value);
    }

    public void writeMaritalStatus (int value) {
        addIntEntry (0x033e, value);
    }
    public void writeHomePage (String value) {
        addStrEntry (0x0213, value);
    }

    public void writeDate (Date date) {
        if (null == date) {
            entries.add (emptyEntry (570));
        } else {
            // Calendar.MONTH counts from 0, hence the +1 below; a March date gives the words year,
            // 3, day, read in the default time zone. A null date instead gives three zero words.
            final GregorianCalendar calendar= new GregorianCalendar ();
            calendar.setTime (date);
            final TaggedEntry e= new TaggedEntry (570);
            e.putWord (calendar.get (Calendar.YEAR));
            e.putWord (calendar.get (Calendar.MONTH)+1);
            e.putWord (calendar.get (Calendar.DAY_OF_MONTH));
            entries.add (e);
        }
    }

    /**
     * Year, month and day each become a separate tag-0x0186 (390) record in that order; any part
     * of 0 or less becomes emptyEntry(390), a zero word.
     */
    public void writeIntTriple (int year, int month, int day) {
        final int array [] = { year, month, day };
        for (int i= 0; i < array.length; i++) {
            addIntOrEmptyEntry (0x0186, array [i]);
        }
    }

    public void writeOriginCity (String value) {
        addStrEntry (800, value);
    }

    public void writeOriginState (String value) {
        addStrEntry (810, value);
    }

    /**
     * 0x0334 is 820, one of the tags that emptyEntry fills with a zero word.
     */
    public void writeOriginCountry (int value) {
        addIntOrEmptyEntry (0x0334, value);
    }

    public void writeWorkCity (String value) {
        addStrEntry (0x029e, value);
    }

    public void writeWorkState (String value) {
        addStrEntry (0x02a8, value);
    }

    public void writeWorkPhone (String value) {
        addStrEntry (0x02c6, value);
    }

    public void writeWorkFax (String value) {
        addStrEntry (0x02d0, value);
    }

    public void writeWorkAddress (String value) {
        addStrEntry (0x0294, value);
    }

    public void writeWorkZip (String value) {
        addStrEntry (0x02bd, value);
    }

    /**
     * 0x02b2 has its own case in emptyEntry, so a non-positive country becomes a zero word rather
     * than an empty string.
     */
    public void writeWorkCountry (int value) {
        addIntOrEmptyEntry (0x02b2, value);
    }

    public void writeWorkCompany (String value) {
        addStrEntry (430, value);
    }

    public void writeWorkDepartment (String value) {
        addStrEntry (440, value);
    }

    public void writeWorkPosition (String value) {
        addStrEntry (450, value);
    }

    /**
     * 0x01cc is 460, which emptyEntry maps to a zero word.
     */
    public void writeIntValue (int value) {
        addIntOrEmptyEntry (0x01cc, value);
    }

    public void writeWorkWebPage (String value) {
        addStrEntry (730, value);
    }

    public void writeNotes (String value) {
        addStrEntry (600, value);
    }

    /**
     * Adds at most four records, and unlike writeStringArrayFlags it never pads. A null name gives
     * emptyEntry(490), a zero word and an empty string, and the matching int is ignored.
     */
    public void writeIntArrayStrings (int [] ppl, String [] names) {
        if ((null != ppl) && (null != names) && (ppl.length == names.length)) {
            for (int i= 0, max= Math.min (4, ppl.length); i < max; i++) {
                if (null == names [i]) {
                    entries.add (emptyEntry (490));
                } else {
                    final TaggedEntry e= new TaggedEntry (490);
                    e.putWord (ppl [i]);
                    e.putString (names [i]);
                    entries.add (e);
                }
            }
        }
    }

    /** Values outside -24..24 are written as an empty record. */
    public void writeTimeZone (int value) {
        // The placeholder for tag 790 carries the byte -100, which lies outside the accepted
        // range.
        if ((value < -24) || (value > 24)) {
            entries.add (emptyEntry (790));
        } else {
            final TaggedEntry e= new TaggedEntry (790);
            e.putByte (value);
            entries.add (e);
        }
    }

    private void addBoolEntry (int tag, boolean value) {
        final TaggedEntry e= new TaggedEntry (tag);
        e.putByte (value ? 0x0001 : 0x0000);
        entries.add (e);
    }

    private void addIntEntry (int tag, int value) {
        final TaggedEntry e= new TaggedEntry (tag);
        e.putByte (value);
        entries.add (e);
    }

    /**
     * For tags with no case in emptyEntry, such as 340, the placeholder is an empty string, the
     * same layout as a real string record.
     */
    private void addStrEntry (int tag, String value) {
        if (null == value) {
            entries.add (emptyEntry (tag));
        } else {
            final TaggedEntry e= new TaggedEntry (tag);
            e.putString (value);
            entries.add (e);
        }
    }

    /**
     * Every value of 0 or less, including -1, is folded to -1 and sent as the placeholder. For
     * example, 0 becomes emptyEntry(tag), while 49 becomes a word 49.
     */
    private void addIntOrEmptyEntry (int tag, int value) {
        int value2= value;
        if (value2 <= 0) value2= (-1);
        if (value2 == (-1)) {
            entries.add (emptyEntry (tag));
        } else {
            final TaggedEntry e= new TaggedEntry (tag);
            e.putWord (value2);
            entries.add (e);
        }
    }

    /** Record carrying the default value for the given tag. */
    private TaggedEntry emptyEntry (int tag) {
        final TaggedEntry e= new TaggedEntry (tag);
        // Each case shapes the placeholder like the real record for that tag, for example three
        // zero words for the tag-570 date and a word plus an empty string for 490; unlisted tags
        // get an empty string.
        switch (tag) {
            case 350: e.putString (""); e.putByte (0x00000000); break;
            case 490: e.putWord (0); e.putString (""); break;
            case 420: e.putWord (0); break;
            case 570: e.putWord (0); e.putWord (0); e.putWord (0); break;
            case 390:
            case 460: e.putWord (0); break;
            case 0x017c: e.putByte (0); break;
            case 0x033e: e.putByte (0); break;
            case 790: e.putByte (-100); break;
            case 820:
            case 0x02b2: e.putWord (0); break;
            default: e.putString (""); break;
        }
        return e;
    }

    /**
     * TaggedEntry objects in call order, created by the constructor and only ever appended to.
     */
    private List entries;
}
