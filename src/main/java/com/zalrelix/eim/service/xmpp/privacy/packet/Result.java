/*
 * Common type for request outcomes; each implementor decides what getKind's number means.
 */
package com.zalrelix.eim.service.xmpp.privacy.packet;

public interface Result {
    int getKind();
}
