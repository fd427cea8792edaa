package com.zalrelix.eim.service.transfer.control;

/**
 * Exception signalling a failed connection.
 */
class ConnectionException extends Exception {

}
