/*
 * Holds one user's personal details in wire order: a 16-bit age code, a gender byte, the home page
 * string, a 16-bit birth year, month and day bytes, three language bytes, origin city and state, a
 * 16-bit origin country and a marital status byte. onReadFields and onWriteFields use the same
 * order and widths, so they must stay paired. The getters mostly hand back the raw codes, and the
 * birth fields are joined into a Date.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.binary.BinaryIO;
import com.zalrelix.eim.util.bytes.StreamUtil;
import com.zalrelix.eim.util.exception.ShortUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The personal info of a user (meta reply 0x00DC): age, gender, home page, birthday, languages, origin and marital status.
 */
public class MetaMoreInfoCmd extends MetaInfoRequestCmd
{
    private int ageCode;
    private int genderCode;
    private String homePage;
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    private int language1;
    private int language2;
    private int language3;
    private String originCity;
    private String originState;
    private int originCountryCode;
    private int maritalStatusCode;

    public MetaMoreInfoCmd(SnacPacket packet)
    {
        super(packet);
    }

    @Override
    protected void onReadFields(InputStream in) throws IOException
    {
        ageCode = ShortUtil.readUnsignedShort(in);
        genderCode = in.read();
        homePage = StreamUtil.readString(in);
        birthYear = ShortUtil.readUnsignedShort(in);
        birthMonth = in.read();
        birthDay = in.read();
        language1 = in.read();
        language2 = in.read();
        language3 = in.read();
        originCity = StreamUtil.readString(in);
        originState = StreamUtil.readString(in);
        originCountryCode = ShortUtil.readUnsignedShort(in);
        maritalStatusCode = in.read();
    }

    @Override
    protected void onWriteFields(OutputStream out) throws IOException
    {
        BinaryIO.writeWord(out, ageCode);
        out.write(genderCode);
        StreamUtil.writeString(out, homePage);
        BinaryIO.writeWord(out, birthYear);
        out.write(birthMonth);
        out.write(birthDay);
        out.write(language1);
        out.write(language2);
        out.write(language3);
        StreamUtil.writeString(out, originCity);
        StreamUtil.writeString(out, originState);
        BinaryIO.writeWord(out, originCountryCode);
        out.write(maritalStatusCode);
    }

    public Integer getAgeCode()
    {
        return ageCode;
    }

    public Integer getGenderCode()
    {
        return genderCode;
    }

    public String getHomePage()
    {
        return homePage;
    }

    public Date getBirthday()
    {
        // A zero year means no birthday and gives null. Otherwise the month is shifted to the
        // calendar's zero-based form, so year 1985, month 3, day 14 becomes local midnight of 14
        // March 1985 in the default time zone. The calendar is lenient, so month 0 rolls back to
        // December of the year before.
        return birthYear == 0 ? null : new GregorianCalendar(birthYear, birthMonth - 1, birthDay).getTime();
    }

    public int[] getLanguageCodes()
    {
        // A new array is built on each call, so changes to it leave the fields as they are.
        return new int[] { language1, language2, language3 };
    }

    public String getOriginCity()
    {
        return originCity;
    }

    public String getOriginState()
    {
        return originState;
    }

    public Integer getOriginCountryCode()
    {
        return originCountryCode;
    }

    public Integer getMaritalStatusCode()
    {
        return maritalStatusCode;
    }
}
