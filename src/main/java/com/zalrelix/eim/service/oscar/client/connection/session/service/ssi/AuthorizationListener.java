/*
 * Callbacks from SsiService for authorization traffic: requests and answers from other users,
 * being added, and the status 0x0E on an add.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.ssi;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.ssi.ProtocolEvent;

/**
 * Hears the authorization requests and answers of the stored list.
 */
public interface AuthorizationListener
{
    void authorizationRequestReceived(ScreenName buddy, String reason);

    void authorizationAccepted(ScreenName buddy, String reason);

    void authorizationDenied(ScreenName buddy, String reason);

    /**
     * If any listener returns true, SsiService sends the add again with the buddy marked as
     * awaiting authorization.
     */
    boolean authorizationRequired(ScreenName buddy, ProtocolEvent item);

    boolean addedWithAuthorizationRequired(ScreenName buddy, ProtocolEvent item);

    void futureAuthorizationGranted(ScreenName buddy, String reason);

    void youWereAdded(ScreenName buddy);
}
