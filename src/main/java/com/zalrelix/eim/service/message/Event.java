/*
 * Carries a plain-text chat message and its font. Parsing decodes the body as UTF-8 text, then
 * splits the X-MMS-IM-Format header into the font name, the effect flags and the colour. toString
 * writes those fields back into that header before building the MIME text, so the header matches
 * the current fields whenever the message is sent. A received message goes to the dispatcher with
 * the owner and the contact.
 */
package com.zalrelix.eim.service.message;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;

/**
 * A text message (text/plain) with its font in the X-MMS-IM-Format header: "FN=font; EF=effects;
 * CO=colour as BGR hex".
 */
public class Event extends Message {
    /**
     * These defaults stay in place when the format header is missing or leaves out a part.
     */
    private String text = "";
    private String fontName = "Arial";
    private int color = 0;
    private boolean bold, italic, underline, strikeThrough;

    public Event() {
        setContentType("text/plain; charset=UTF-8");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontFamily(String font) {
        this.fontName = font;
    }

    public int getColorValue() {
        return color;
    }

    public void setColor(int rgb) {
        // Only the low 24 bits are kept, so an alpha byte is dropped: 0xFF123456 becomes 0x123456.
        this.color = rgb & 0xFFFFFF;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderlined() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setStrikeThrough(boolean strikeThrough) {
        this.strikeThrough = strikeThrough;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        text = Utf8Util.decode(buffer);
        String format = headers.getValue("X-MMS-IM-Format");
        if (format == null) {
            return;
        }
        for (String part : format.split(";")) {
            String[] pair = part.trim().split("=", 2);
            // Parts with no '=' are skipped, such as an empty part after a trailing ';'. The limit
            // of 2 keeps any later '=' inside the value.
            if (pair.length < 2) continue;
            if ("FN".equals(pair[0])) {
                fontName = StringCodecUtil.decodeURL(pair[1]);
            } else if ("EF".equals(pair[0])) {
                // Each effect letter may appear anywhere in the value, and a missing letter clears
                // its flag. For example, "EF=BI" sets bold and italic and clears underline and
                // strike-through.
                bold = pair[1].contains("B");
                italic = pair[1].contains("I");
                underline = pair[1].contains("U");
                strikeThrough = pair[1].contains("S");
            } else if ("CO".equals(pair[0])) {
                int bgr = Integer.parseInt(pair[1], 16);
                // The outer bytes are swapped from BGR to RGB: "CO=ff" gives bgr 0x0000FF and
                // color 0xFF0000. A value that is not hex throws NumberFormatException.
                color = ((bgr & 0xFF) << 16) | (bgr & 0xFF00) | ((bgr >> 16) & 0xFF);
            }
        }
    }

    @Override
    protected String bodyText() {
        return text;
    }

    @Override
    public String toString() {
        String effects = (bold ? "B" : "") + (italic ? "I" : "") + (underline ? "U" : "") + (strikeThrough ? "S" : "");
        // This reverses the swap from parsing. Integer.toHexString drops leading zeros, so color
        // 0xFF0000 is written as "CO=ff".
        int bgr = ((color & 0xFF) << 16) | (color & 0xFF00) | ((color >> 16) & 0xFF);
        // Each call overwrites the format header with the current fields. CS and PF always carry
        // the same fixed values.
        headers.put("X-MMS-IM-Format", "FN=" + StringCodecUtil.encodeURL(fontName) + "; EF=" + effects + "; CO="
                + Integer.toHexString(bgr) + "; CS=0; PF=22");
        return super.toString();
    }

    @Override
    protected void dispatch(Connection connection, ContactEntry contact) {
        ((Dispatcher) connection.getConfig()).handleMessage(connection.getOwner(), this, contact);
    }
}
