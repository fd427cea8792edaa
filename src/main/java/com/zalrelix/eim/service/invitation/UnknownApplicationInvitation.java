/*
 * Invite built for a GUID the parser does not recognise; once onInvite registers it, a
 * CancelInvitation renamed REJECT goes to the connection owner.
 */
package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;

final class UnknownApplicationInvitation extends ApplicationInvitation
{
    @Override
    protected void onInvite(Connection connection, ContactEntry from)
    {
        super.onInvite(connection, from);

        CancelInvitation cancel = new CancelInvitation(this);
        cancel.setCommandName("REJECT");
        connection.getOwner().handleEvent(cancel);
    }
}
