/*
 * Reply the parser builds for an ACCEPT whose registered invite has an unrecognised GUID; when
 * onInvite runs it sends the owner a CancelInvitation renamed REJECT through the connection
 * owner's handleEvent.
 */
package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;

final class DeclineInvitation extends AcceptInvitation
{
    public DeclineInvitation(ApplicationInvitation in)
    {
        super(in);
    }

    @Override
    protected void onInvite(Connection connection, ContactEntry from)
    {
        super.onInvite(connection, from);

        CancelInvitation cancel = new CancelInvitation(getOwner());
        cancel.setCommandName("REJECT");
        connection.getOwner().handleEvent(cancel);
    }
}
