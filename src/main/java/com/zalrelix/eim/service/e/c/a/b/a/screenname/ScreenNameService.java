/*
 * Combines the session Service contract with listener registration and screen-name changes.
 */
package com.zalrelix.eim.service.e.c.a.b.a.screenname;

import com.zalrelix.eim.service.oscar.client.connection.session.service.Service;

public interface ScreenNameService extends Service, ScreenNameRegistry {
}
