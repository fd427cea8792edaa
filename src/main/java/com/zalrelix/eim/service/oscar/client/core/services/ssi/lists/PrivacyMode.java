/*
 * The five privacy modes. allValues returns a fresh copy of the constants, and parse maps an exact
 * constant name with Enum.valueOf.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

public enum PrivacyMode {
    ALLOW_ALL,

    ALLOW_ALLOWED,

    BLOCK_ALL,

    BLOCK_BLOCKED,

    ALLOW_BUDDIES;

    public static final PrivacyMode[] allValues() {
        return values().clone();
    }

    public static PrivacyMode parse(String val) {
        return Enum.valueOf(PrivacyMode.class, val);
    }
}
