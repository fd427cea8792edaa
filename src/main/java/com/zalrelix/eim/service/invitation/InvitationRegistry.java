/*
 * Process-wide cookie-to-invite map behind static methods: invite constructors query it to avoid
 * reusing a cookie, and the parser resolves replies through it.
 */
package com.zalrelix.eim.service.invitation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class InvitationRegistry
{
    /**
     * Raw synchronized map; each single call locks, and int cookies are boxed as Integer keys.
     */
    private static Map invitations = Collections.synchronizedMap(new HashMap());
    
    private InvitationRegistry()
    {
    }

    public static void register(ApplicationInvitation invitation)
    {
        invitations.put(invitation.getCookie(), invitation);
    }

    public static ApplicationInvitation find(int cookie)
    {
        return (ApplicationInvitation) invitations.get(cookie);
    }    
    
    public static void unregister(ApplicationInvitation invitation)
    {
        invitations.remove(invitation.getCookie());
    }
}
