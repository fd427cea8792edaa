/*
 * Holds the collaborators that session subclasses share, all fixed at construction, plus a cookie
 * collection that can be assigned only once and is checked before use.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.service.packet.PacketFactory;

import java.util.Collection;

abstract class BaseYimSession {

    protected final YimUidFactory factory;
    protected final RequestQueue session;
    protected final YimSettings connection;
    protected final YimEventListener listener;
    protected final YimPacketListener callback;
    protected final AbstractConnection context;
    protected final PacketFactory handler;
    /**
     * Stays null until setCookies succeeds; the collection is kept by reference, so later changes
     * made by whoever passed it are seen here.
     */
    protected Collection cookies;

    BaseYimSession(final YimUidFactory factory,
                   final YimSettings settings,
                   final RequestQueue session,
                   final YimEventListener listener,
                   final YimPacketListener callback,
                   final AbstractConnection context,
                   final PacketFactory handler) {
        super();
        this.factory = factory;
        this.connection = settings;
        this.session = session;
        this.listener = listener;
        this.callback = callback;
        this.context = context;
        this.handler = handler;
    }

    /**
     * The checks run in this order, so a second call throws IllegalStateException even when its
     * argument is null, and a null first argument throws NullPointerException and leaves cookies
     * unset.
     */
    final void setCookies(final Collection cookies)
        throws IllegalStateException
    {
        if (null != this.cookies)
            throw new IllegalStateException("Cookies are already defined");
        if (null == cookies)
            throw new NullPointerException("cookies");
        this.cookies = cookies;
    }

    protected void validateCookies() throws IllegalStateException {
        // Rejects both an unset and an empty collection, so cookies set to an empty collection
        // still fail here.
        if (null == cookies || cookies.size() <= 0)
            throw new IllegalStateException("Cookies are not specified");
    }
}
