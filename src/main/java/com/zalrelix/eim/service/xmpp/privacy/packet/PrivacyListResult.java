/*
 * Carries a privacy-list outcome: the action, one contact item, a set of jids and a kind passed in
 * at construction.
 */
package com.zalrelix.eim.service.xmpp.privacy.packet;

import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.UidList;

import java.util.Set;

public class PrivacyListResult implements Result {
    
    /**
     * Distinct single-bit flag values (1, 2, 4), so several can be combined in one int.
     */
    public static final int FLAG_ACTIVE  = 1;
    public static final int FLAG_PENDING = (1 << 1);
    public static final int FLAG_LOCKED  = (1 << 2);
    
    private UidList action;
    private ContactEntry item;
    private Set jids;
    private int kind;
    /**
     * Not set by the constructor; stays null until setName is called.
     */
    private String name;
    
    public PrivacyListResult(UidList action, ContactEntry item, Set jids, int kind) {
        this.action = action;
        this.item = item;
        this.jids = jids;
        this.kind = kind;
    }

    public UidList getAction() {
        return action;
    }

    public ContactEntry getItem() {
        return item;
    }

    public Set getJids() {
        return jids;
    }

    @Override
    public int getKind() {
        return kind;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
}
