/*
 * Holds one user's work details as read from and written to a stream: ten strings and two 16-bit
 * codes, with the country code after the zip and the occupation code after the position.
 * onWriteFields writes the same fields in the same order and widths that onReadFields reads them,
 * which lets a parsed reply be re-encoded byte for byte. Inserting or moving a field in one method
 * without the other shifts everything after it. The getters return the stored values unchanged.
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
 * The work info of a user (meta reply 0x00D2).
 */
public class MetaWorkInfoCmd extends MetaInfoRequestCmd
{
    private String workCity;
    private String workState;
    private String workPhone;
    private String workFax;
    private String workAddress;
    private String workZip;
    private int workCountryCode;
    private String workCompany;
    private String workDepartment;
    private String workPosition;
    private int workOccupationCode;
    private String workWebPage;

    public MetaWorkInfoCmd(SnacPacket packet)
    {
        super(packet);
    }

    @Override
    protected void onReadFields(InputStream in) throws IOException
    {
        workCity = StreamUtil.readString(in);
        workState = StreamUtil.readString(in);
        workPhone = StreamUtil.readString(in);
        workFax = StreamUtil.readString(in);
        workAddress = StreamUtil.readString(in);
        workZip = StreamUtil.readString(in);
        // The 16-bit country code sits between the strings, so it must be read here, after the
        // zip, for the company and later strings to line up.
        workCountryCode = ShortUtil.readUnsignedShort(in);
        workCompany = StreamUtil.readString(in);
        workDepartment = StreamUtil.readString(in);
        workPosition = StreamUtil.readString(in);
        // The occupation code is also read as an unsigned 16-bit value, giving 0 to 65535, and is
        // written back with BinaryIO.writeWord.
        workOccupationCode = ShortUtil.readUnsignedShort(in);
        workWebPage = StreamUtil.readString(in);
    }

    @Override
    protected void onWriteFields(OutputStream out) throws IOException
    {
        StreamUtil.writeString(out, workCity);
        StreamUtil.writeString(out, workState);
        StreamUtil.writeString(out, workPhone);
        StreamUtil.writeString(out, workFax);
        StreamUtil.writeString(out, workAddress);
        StreamUtil.writeString(out, workZip);
        BinaryIO.writeWord(out, workCountryCode);
        StreamUtil.writeString(out, workCompany);
        StreamUtil.writeString(out, workDepartment);
        StreamUtil.writeString(out, workPosition);
        BinaryIO.writeWord(out, workOccupationCode);
        // The home page string is the last field this method writes.
        StreamUtil.writeString(out, workWebPage);
    }

    public String getWorkCity()
    {
        return workCity;
    }

    public String getWorkState()
    {
        return workState;
    }

    public String getWorkPhone()
    {
        return workPhone;
    }

    public String getWorkFax()
    {
        return workFax;
    }

    public String getWorkAddress()
    {
        return workAddress;
    }

    public String getWorkZip()
    {
        return workZip;
    }

    /**
     * Boxed from the unsigned value, so it is never negative.
     */
    public Integer getWorkCountryCode()
    {
        return workCountryCode;
    }

    public String getWorkCompany()
    {
        return workCompany;
    }

    public String getWorkDepartment()
    {
        return workDepartment;
    }

    public String getWorkPosition()
    {
        return workPosition;
    }

    public Integer getWorkOccupationCode()
    {
        return workOccupationCode;
    }

    public String getWorkWebPage()
    {
        return workWebPage;
    }
}
