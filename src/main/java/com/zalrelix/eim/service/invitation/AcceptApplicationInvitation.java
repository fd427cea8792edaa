/*
 * Accept reply whose owner is a SecondaryInvitation; AcceptInvitation's constructor sets
 * everything.
 */
package com.zalrelix.eim.service.invitation;

class AcceptApplicationInvitation extends AcceptInvitation
{
    public AcceptApplicationInvitation(SecondaryInvitation invitation)
    {
        super(invitation);
    }
}
