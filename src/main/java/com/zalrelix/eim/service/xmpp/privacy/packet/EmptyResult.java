/*
 * A Result whose kind is always -1, matching no PrivacyRequest kind.
 */
package com.zalrelix.eim.service.xmpp.privacy.packet;

public class EmptyResult implements Result {

    @Override
    public int getKind() {
        return -1;
    }
}
