package com.zalrelix.eim.service.oscar.client.connection.session.service;

/**
 * A SNAC family the session serves: messaging, buddy list, location, the stored list and so on.
 */
public interface Service
{
    /** The SNAC family number. */
    int getFamily();

    /** True once the service has set itself up after the login. */
    boolean isReady();
}
