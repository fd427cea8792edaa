/*
 * Carries a request to join an existing conference by id with an optional password. It gives the
 * request base no properties and the shared empty participant set.
 */
package com.zalrelix.eim.model.conference;

/**
 * <- Conference request for join/connect to conference.
 * 
 */
public final class ConferenceConnect
    extends ConferenceRequest
{
    private final char[] password;

    public ConferenceConnect(ConferenceId uidConference, char[] password)
    {
        super(uidConference, null, NO_PARTICIPANTS);
        this.password = password;
    }

    public char[] getPassword()
    {
        return password;
    }

    @Override
    public String toString()
    {
        // Prints only whether a password is present, never its characters.
        return "Conference Connect: " + super.toString() + ", password=" + (null != password);
    }

}
