/*
 * Application invite with base behaviour only: onInvite just registers it and, unlike the
 * file-transfer and unknown types, sends no reject.
 */
package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;

public class SecondaryInvitation extends ApplicationInvitation
{
    public SecondaryInvitation()
    {
    }
    
    @Override
    protected void onInvite(Connection connection, ContactEntry from)
    {
        super.onInvite(connection, from);
    }
}
