package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.model.Group;

// place holder - no group to speak of
final class NoGroup extends Group {

    private NoGroup() {
    }

    static final NoGroup INSTANCE = new NoGroup();

    public NoGroup(String string) {
        super(string);
    }

    /**
     * Every instance reports itself as unnamed, whatever string it was built with.
     */
    public boolean isNamed() {
        return false;
    }
}
