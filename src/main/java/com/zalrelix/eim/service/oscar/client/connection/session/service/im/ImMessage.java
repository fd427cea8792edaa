package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

/**
 * An instant message: its text, format and whether it is an automatic response.
 */
public class ImMessage
{
    private final String text;
    private final int format;
    private final boolean autoResponse;

    public ImMessage(String text, int format, boolean autoResponse)
    {
        this.text = text;
        this.format = format;
        this.autoResponse = autoResponse;
    }

    public String getText()
    {
        return text;
    }

    /** 1 plain text, 2 HTML, 3 RTF. */
    public int getFormat()
    {
        return format;
    }

    public boolean isAutoResponse()
    {
        return autoResponse;
    }

    public String toString()
    {
        return "ImMessage[" + format + (autoResponse ? " auto" : "") + " " + text + "]";
    }
}
