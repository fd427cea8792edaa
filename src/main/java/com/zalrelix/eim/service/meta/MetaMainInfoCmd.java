/*
 * Holds one user's main details in wire order: eleven strings, then a 16-bit country code and four
 * single bytes. onReadFields fills the fields from a stream, and onWriteFields emits them in
 * exactly the same order and widths, so the two must be changed together or every later field
 * misaligns on a round trip. The getters turn the raw byte values into signed numbers or booleans.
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
 * The main info of a user (meta reply 0x00C8): names, email, home address and phones, time zone, authorization and web-aware flags.
 */
public class MetaMainInfoCmd extends MetaInfoRequestCmd
{
    private String nickName;
    private String firstName;
    private String lastName;
    private String email;
    private String homeCity;
    private String homeState;
    private String homePhone;
    private String homeFax;
    private String homeAddress;
    private String cellPhone;
    private String homeZip;
    private int homeCountryCode;
    private int timeZoneCode;
    private int authorization;
    private int webAware;
    private int emailFlag;

    public MetaMainInfoCmd(SnacPacket packet)
    {
        super(packet);
    }

    @Override
    protected void onReadFields(InputStream in) throws IOException
    {
        // StreamUtil.readString consumes each string in turn, so a field's position here, not its
        // name, decides which wire value lands in it.
        nickName = StreamUtil.readString(in);
        firstName = StreamUtil.readString(in);
        lastName = StreamUtil.readString(in);
        email = StreamUtil.readString(in);
        homeCity = StreamUtil.readString(in);
        homeState = StreamUtil.readString(in);
        homePhone = StreamUtil.readString(in);
        homeFax = StreamUtil.readString(in);
        homeAddress = StreamUtil.readString(in);
        cellPhone = StreamUtil.readString(in);
        homeZip = StreamUtil.readString(in);
        homeCountryCode = ShortUtil.readUnsignedShort(in);
        // Single-byte values come from InputStream.read, which gives 0 to 255, or -1 if the stream
        // has already ended.
        timeZoneCode = in.read();
        authorization = in.read();
        webAware = in.read();
        emailFlag = in.read();
    }

    @Override
    protected void onWriteFields(OutputStream out) throws IOException
    {
        StreamUtil.writeString(out, nickName);
        StreamUtil.writeString(out, firstName);
        StreamUtil.writeString(out, lastName);
        StreamUtil.writeString(out, email);
        StreamUtil.writeString(out, homeCity);
        StreamUtil.writeString(out, homeState);
        StreamUtil.writeString(out, homePhone);
        StreamUtil.writeString(out, homeFax);
        StreamUtil.writeString(out, homeAddress);
        StreamUtil.writeString(out, cellPhone);
        StreamUtil.writeString(out, homeZip);
        BinaryIO.writeWord(out, homeCountryCode);
        out.write(timeZoneCode);
        out.write(authorization);
        out.write(webAware);
        out.write(emailFlag);
    }

    public String getNickName()
    {
        return nickName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getEmail()
    {
        return email;
    }

    public Boolean getEmailFlag()
    {
        // True when the stored byte is zero and false for any other value, including 1.
        return emailFlag == 0;
    }

    public String getHomeCity()
    {
        return homeCity;
    }

    public String getHomeState()
    {
        return homeState;
    }

    public String getHomePhone()
    {
        return homePhone;
    }

    public String getHomeFax()
    {
        return homeFax;
    }

    public String getHomeAddress()
    {
        return homeAddress;
    }

    public String getCellPhone()
    {
        return cellPhone;
    }

    public String getHomeZip()
    {
        return homeZip;
    }

    public Integer getHomeCountryCode()
    {
        return homeCountryCode;
    }

    public Integer getTimeZoneCode()
    {
        // Narrowing to byte and back makes the stored 0 to 255 value signed: 250 becomes -6, while
        // 0 to 127 pass through unchanged.
        return (int) (byte) timeZoneCode;
    }

    public Boolean getAuthorization()
    {
        // True when the byte is zero, so any nonzero value reads as false.
        return authorization == 0;
    }

    public Boolean getWebAware()
    {
        // Unlike the other two flags, this is true only when the byte equals 1; both 0 and 2 give
        // false.
        return webAware == 1;
    }
}
