package com.zalrelix.eim.service.yim;

/**
 * The session as its sub-sessions (pictures, address book) see it: the HTTP connection they send
 * their requests through.
 */
interface RequestQueue {

    AbstractYimConnection getConnection();

    AbstractYimConnection getHttpClient();
}
