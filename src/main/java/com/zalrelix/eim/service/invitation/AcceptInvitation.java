/*
 * Reply to an ApplicationInvitation: it sets the ACCEPT command, reuses the owner's cookie so the
 * peer can match the reply to its invite, and carries a Launch-Application flag as a header.
 */
package com.zalrelix.eim.service.invitation;

public abstract class AcceptInvitation extends Invitation
{
    private final ApplicationInvitation owner;

    public AcceptInvitation(ApplicationInvitation owner)
    {
        this.owner = owner;
        setCommand("ACCEPT");
        setCookie(owner.getCookie());
        setLaunchApplication(false);
    }

    public final boolean isLaunchApplication()
    {
        // Compares without regard to case, so the upper-case TRUE written by setLaunchApplication
        // reads as true; a missing header reads as false.
        return Boolean.TRUE.toString().equalsIgnoreCase(headers.getValue("Launch-Application"));
    }
    
    public final void setLaunchApplication(boolean value)
    {
        headers.put("Launch-Application", value ? Boolean.TRUE.toString().toUpperCase() : Boolean.FALSE.toString().toUpperCase());
    }

    public ApplicationInvitation getOwner()
    {
        return owner;
    }
}
