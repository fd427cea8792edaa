/*
 * Notifies a system-level conference failure with a numeric code and an optional message body,
 * without properties. The code must equal one of the two constants.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.Message;

public class ConferenceSystemFailedEvent
    extends ConferenceEvent
{
    public static final int CODE_LOW = 0x000000;
    public static final int CODE_HIGH = 0x000001;
    private final int systemCode;
    private final Message bodyMessage;

    public ConferenceSystemFailedEvent(ConferenceId conference, int systemCode, Message message)
        throws NullPointerException
    {
        super(conference, null);
        // Rejects the code before any field is set, so an invalid code leaves no half-built event.
        validateSystemCode(systemCode); // throws IllegalArgumentException
        this.systemCode = systemCode;
        bodyMessage = message;
    }

    private static void validateSystemCode(int systemCode)
    {
        // Returns for CODE_LOW or CODE_HIGH and throws otherwise; for example, a code of 2 matches
        // neither case and throws IllegalArgumentException.
        switch (systemCode)
        {
            case CODE_LOW:
            case CODE_HIGH:
                return;
        }
        // Reached only when no case matched.
        throw new IllegalArgumentException("systemCode");
    }

    public int getSystemCode()
    {
        return systemCode;
    }

    public Message getBodyMessage()
    {
        return bodyMessage;
    }

    @Override
    public String toString()
    {
        return "-> Conference Failed: " + super.toString() + ", systemCode=" + systemCode + ", bodyMessage="
            + bodyMessage;
    }

}
