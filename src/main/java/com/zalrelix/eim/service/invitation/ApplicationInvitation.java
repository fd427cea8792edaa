/*
 * Base for application invites: each new one takes the INVITE command and a random cookie not
 * already in InvitationRegistry, and it registers itself there when onInvite or onReceive runs, so
 * later ACCEPT or CANCEL messages parsed by InvitationParser can be resolved by cookie.
 */
package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;

import java.util.Random;

public abstract class ApplicationInvitation extends Invitation
{
    private static final Random random = new Random();

    public ApplicationInvitation()
    {
        setCommand("INVITE");
        int i;
        do
        {
            // Draws from 0 to Integer.MAX_VALUE - 1, so the cookie is never negative.
            i = random.nextInt(Integer.MAX_VALUE);
        }
        while (InvitationRegistry.find(i) != null);
        setCookie(i);
    }

    public final String getGuid()
    {
        return headers.getValue("Application-GUID");
    }

    public final String getAppName()
    {
        return headers.getValue("Application-Name");
    }

    protected final void setGuid(String value)
    {
        headers.put("Application-GUID", value);
    }

    protected final void setAppName(String value)
    {
        headers.put("Application-Name", value);
    }

    @Override
    protected void onInvite(Connection connection, ContactEntry from)
    {
        super.onInvite(connection, from);
        InvitationRegistry.register(this);
    }    

    @Override
    protected void onReceive(Connection connection)
    {
        super.onReceive(connection);
        InvitationRegistry.register(this);
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onAcknowledge(Connection connection)
    {
    }
}
