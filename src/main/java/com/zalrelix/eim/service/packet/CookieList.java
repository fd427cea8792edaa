package com.zalrelix.eim.service.packet;

import com.zalrelix.comm.http.Cookie;

import java.util.ArrayList;

/**
 * The HTTP cookies a LIST packet hands out (key 59), for the HTTP requests of the session.
 */
public final class CookieList extends ArrayList {

    CookieList(final int capacity) {
        super(capacity);
    }

    /**
     * Key 59 holds the name, a tab and the cookie, e.g. "Y\tv=1&n=x; path=/; domain=.host" gives
     * Y with value "v=1&n=x". Returns null for a value without a name.
     */
    static Cookie parseCookie(final String value) {
        final int tab = value.indexOf('\t');
        if (tab <= 0) {
            return null;
        }
        final String text = value.substring(tab + 1);
        final int end = text.indexOf(';');
        return new Cookie(value.substring(0, tab), (end < 0) ? text : text.substring(0, end));
    }
}
