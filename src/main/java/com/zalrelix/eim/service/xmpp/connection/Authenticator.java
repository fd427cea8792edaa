package com.zalrelix.eim.service.xmpp.connection;

/**
 * Authenticator instances are responsible for authenticating with the server.
 *
 */
interface Authenticator  {
    /**
     * Attempts login on the session
     * 
     * @param username
     *            the name of the user
     * @param password
     *            The user password
     * @param resource
     *            the resource being logged into
     * @throws XmppException
     */
    void login(String username, String password, String resource) throws XmppException;

    /**
     * Attempts logout on the session
     * 
     * @throws XmppException
     */
    void logout() throws XmppException;

}
