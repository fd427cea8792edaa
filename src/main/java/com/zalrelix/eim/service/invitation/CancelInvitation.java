package com.zalrelix.eim.service.invitation;

/**
 * Cancels an application invitation, giving the reason as Cancel-Code (such as REJECT).
 */
public class CancelInvitation extends Invitation
{
    public CancelInvitation(ApplicationInvitation owner)
    {
        setCommand("CANCEL");
        setCookie(owner.getCookie());
    }

    public void setCommandName(String code)
    {
        headers.put("Cancel-Code", code);
    }
}
