/*
 * Base signal for invitation messages, whose state lives in headers: the command and the integer
 * cookie that ties replies to an invite. toCommands sends the whole message as its UTF-8 text in
 * one SendMessageCommand and, after that command is sent on a connection, calls onReceive so
 * subclasses can react.
 */
package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.message.Signal;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.protocol.command.SendMessageCommand;
import com.zalrelix.eim.util.bytes.Utf8Util;

public abstract class Invitation extends Signal
{
    protected Invitation()
    {
        setContentType("text/x-msmsgsinvite; charset=UTF-8");        
    }
    
    public final String getCommand()
    {
        return headers.getValue("Invitation-Command");
    }

    public final int getCookie()
    {
        return headers.getInt("Invitation-Cookie");
    }    
    
    protected final void setCommand(String value)
    {
        headers.put("Invitation-Command", value);
    }

    protected final void setCookie(int value)
    {
        headers.putInt("Invitation-Cookie", value);
    }    

    @Override
    public SendMessageCommand[] toCommands(final Endpoint recipient)
    {
        // The anonymous subclass runs the normal afterSend first, then hands the same connection
        // to this invitation's onReceive.
        SendMessageCommand invite = new SendMessageCommand(recipient) {
            @Override
            protected void afterSend(Connection connection)
            {
                super.afterSend(connection);

                Invitation.this.onReceive(connection);
            }
        };
        invite.setMessageType(SendMessageCommand.NONE);
        invite.setMessageBody(Utf8Util.toBytes(toString()));
        return new SendMessageCommand[] {invite};
    }
    
    protected void onReceive(Connection connection)
    {
    }
}
