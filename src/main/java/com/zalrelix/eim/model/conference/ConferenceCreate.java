/*
 * Carries a request to create a new conference under an id the caller has already chosen, with a
 * title and an optional password. It gives the request base no properties and no participants.
 */
package com.zalrelix.eim.model.conference;

/**
 * <- Conference initial connect request for create new conference.
 * 
 */
public final class ConferenceCreate
    extends ConferenceRequest
{
    private final String title;
    private final char[] password;

    public ConferenceCreate(ConferenceId uidConference, String title, char[] password)
    {
        super(uidConference, null, NO_PARTICIPANTS);
        this.title = title;
        this.password = password;
    }

    public String getTitle()
    {
        return title;
    }

    public char[] getPassword()
    {
        return password;
    }

    @Override
    public String toString()
    {
        // The password shows only as true or false, so its characters stay out of the printed
        // text.
        return "<- Conference Create: " + super.toString() + ", title='" + title + "', password="
            + (null != password);
    }
}
