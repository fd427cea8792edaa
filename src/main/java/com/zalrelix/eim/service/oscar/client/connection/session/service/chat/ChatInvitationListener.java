/*
 * Implementations get the manager that delivered the invitation, along with the invitation.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.chat;

/**
 * Hears chat room invitations.
 */
public interface ChatInvitationListener
{
    void invitationReceived(ChatManager manager, ChatInvitation invitation);
}
