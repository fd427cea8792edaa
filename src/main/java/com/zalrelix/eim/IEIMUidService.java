package com.zalrelix.eim;

/**
 * Network protocol descriptor.
 */
public interface IEIMUidService
{
    /**
     * AOL Instant Messenger.
     */
    final static int AIM = 10;

    /**
     * Apple Messenger.
     */
    final static int ICHAT = 11;

    /**
     * ICQ.
     */
    final static int ICQ = 20;

    /**
     * Microsoft messenger.
     */
    final static int MSN = 30;

    /**
     * Yahoo! messenger.
     */
    final static int YIM = 40;

    /**
     * XMPP protocol.
     */
    final static int XMPP = 50;

    /**
     * Same as {@link #XMPP}.
     */
    final static int JABBER = 50;

    /**
     * Google Talk.
     */
    final static int GTALK = 51;

    /**
     * Facebook.
     */
    final static int FACEBOOK = 52;

    /**
     * MySpace IM.
     */
    final static int MYSPACE = 70;

    /**
     * @return name of protocol (<b>not</b> <code>null</code>)
     */
    public String getProtocolName();

    /**
     * @return protocol constant
     */
    public int getProtocol();

}
