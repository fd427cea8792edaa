/*
 * Turns received invitation text into a typed Invitation. The Invitation-Command header, matched
 * without regard to case, picks the path: INVITE builds an application invite chosen by its GUID,
 * while ACCEPT and CANCEL find the earlier invite by cookie in InvitationRegistry and wrap it. An
 * unknown or missing command, a cookie of zero or less, or a cookie not in the registry gives
 * null.
 */
package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.util.bytes.Headers;

public class InvitationParser
{
    public static Invitation parse(String response)
    {
        Headers headers = new Headers();
        headers.parse(response);
        
        String command = headers.getValue("Invitation-Command");
        if (command == null)
        {
            return null;
        }
        if (command.equalsIgnoreCase("INVITE"))
        {
            return parseApplication(headers);
        }
        if (command.equalsIgnoreCase("ACCEPT"))
        {
            return parseAccept(headers);
        }
        if (command.equalsIgnoreCase("CANCEL"))
        {
            return parseCancel(headers);
        }
        return null;
    }
    
    private static ApplicationInvitation parseApplication(Headers headers)
    {
        String guid = headers.getValue("Application-GUID");
        if (guid.equalsIgnoreCase("{5D3E02AB-6190-11D3-BBBB-00C04F795683}"))
        {
            return new FileTransferInvitation();
        }
        if (guid.equalsIgnoreCase("{02D3C01F-BF30-4825-A83A-DE7AF41648AA}"))
        {
            return new SecondaryInvitation();
        }
        // Any other GUID gives an invite that rejects itself when onInvite runs.
        return new UnknownApplicationInvitation();
    }
    
    private static AcceptInvitation parseAccept(Headers headers)
    {
        int cookie = headers.getInt("Invitation-Cookie"); 
        if (cookie > 0)
        {
            ApplicationInvitation invitation = InvitationRegistry.find(cookie);
            if (invitation != null)
            {
                // The GUID of the registered invite, not of this reply, picks the reply type.
                if (invitation.getGuid().equalsIgnoreCase("{5D3E02AB-6190-11D3-BBBB-00C04F795683}"))
                {
                    return new AcceptFileTransferInvitation((FileTransferInvitation) invitation);
                }
                if (invitation.getGuid().equalsIgnoreCase("{02D3C01F-BF30-4825-A83A-DE7AF41648AA}"))
                {
                    return new AcceptApplicationInvitation((SecondaryInvitation) invitation);
                }
                // A registered invite with any other GUID is answered with a DeclineInvitation,
                // which sends REJECT.
                return new DeclineInvitation(invitation);
            }                                 
        }
        return null;
    }

    private static CancelInvitation parseCancel(Headers headers)
    {
        // Same cookie rule as parseAccept.
        int cookie = headers.getInt("Invitation-Cookie"); 
        if (cookie > 0)
        {
            ApplicationInvitation invitation = InvitationRegistry.find(cookie);
            if (invitation != null)
            {
                return new CancelInvitation(invitation);
            }
        }
        return null;
    }    
}
