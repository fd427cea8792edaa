/*
 * Gives the ConnectionTarget behind a provider such as a transport's status.
 */
package com.zalrelix.eim.service.msn;

public interface ConnectionProvider {
    ConnectionTarget getConnection();
}
