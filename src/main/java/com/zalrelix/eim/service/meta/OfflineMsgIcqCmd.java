/*
 * Carries one offline message in a fixed binary layout: a dword uin, a word year, single bytes for
 * month, day, hour and minute, a word message type, then a word length and the text followed by a
 * zero byte. The SNAC constructor parses an incoming reply into the fields, while the public
 * constructor builds an outgoing request whose body writeBody later emits in the same order. The
 * getters expose either the parsed or the supplied values.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.binary.BinaryIO;
import com.zalrelix.eim.util.exception.ByteUtil;
import com.zalrelix.eim.util.binary.TextUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class OfflineMsgIcqCmd extends IcqCmd {

    private long uin;

    private Calendar sentTime;

    private int messageType;

    private String text;

    protected OfflineMsgIcqCmd(SnacPacket commandInfo) {
        super(commandInfo);
        ByteBlock cookie = getBody();
        uin = BinaryIO.readDword(cookie, 0);
        // The month byte is one-based, so it is shifted to Calendar's zero-based value here and
        // back in writeBody. Seconds are not carried and read back as zero.
        sentTime = new GregorianCalendar(BinaryIO.readWord(cookie, 4), BinaryIO.readByte(cookie, 6) - 1,
                BinaryIO.readByte(cookie, 7), BinaryIO
                        .readByte(cookie, 8), BinaryIO.readByte(cookie, 9));
        messageType = BinaryIO.readWord(cookie, 10);

        // The length word at offset 12 counts the trailing zero byte, so one is subtracted to keep
        // it out of the text; a length of 6 yields the 5 bytes at offsets 14 to 18.
        ByteBlock messageCookie = cookie.slice(14, BinaryIO.readWord(cookie, 12) - 1);
        text = TextUtil.decode(messageCookie, "US-ASCII");
    }

    public OfflineMsgIcqCmd(long requestId, int requestCount, long uin, Date sentTime, int messageType, String text) {
        super(requestId, AbstractCmd.OFFLINE_MESSAGE, requestCount);
        this.uin = uin;
        // The Date is copied into a fresh calendar in the default time zone, so writeBody emits
        // year, month, day, hour and minute as seen in that zone.
        this.sentTime = new GregorianCalendar();
        this.sentTime.setTime(sentTime);
        this.messageType = messageType;
        this.text = text;
    }

    // ============================================================================================

    @Override
    public void writeBody(OutputStream outputStream) throws IOException {
        BinaryIO.writeDword(outputStream, uin);
        BinaryIO.writeWord(outputStream, sentTime.get(Calendar.YEAR));
        BinaryIO.writeByte(outputStream, sentTime.get(Calendar.MONTH) + 1);
        BinaryIO.writeByte(outputStream, sentTime.get(Calendar.DAY_OF_MONTH));
        BinaryIO.writeByte(outputStream, sentTime.get(Calendar.HOUR_OF_DAY));
        BinaryIO.writeByte(outputStream, sentTime.get(Calendar.MINUTE));
        BinaryIO.writeWord(outputStream, messageType);
        // The length includes the zero byte written on the next line, mirroring the minus one
        // applied when parsing; "hello" gives 6.
        BinaryIO.writeWord(outputStream, text.length() + 1);
        outputStream.write(ByteUtil.stringToBytes(text + '\0'));
    }

    // ============================================================================================

    /**
     * @return Returns the sentTime.
     */
    public Date getSentTime() {
        // Calendar.getTime builds a new Date each call, so changing the returned object does not
        // alter this command.
        return sentTime.getTime();
    }

    /**
     * @return Returns the text.
     */
    public String getText() {
        return text;
    }

    /**
     * @return Returns the uin.
     */
    public long getUin() {
        return uin;
    }

    /**
     * @return Returns the messageType.
     */
    public int getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        return "OfflineMsgIcqCmd: <" + getText() + "> in: " + super.toString();
    }
}
