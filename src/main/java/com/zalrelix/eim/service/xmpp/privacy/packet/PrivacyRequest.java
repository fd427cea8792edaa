/*
 * Describes one privacy request: a kind from the TYPE_ constants, an optional list name, and
 * extras set later (items, a contact, a group event) that the reply handler reads back.
 */
package com.zalrelix.eim.service.xmpp.privacy.packet;

import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.event.GroupUserEvent;

import java.util.List;

public class PrivacyRequest implements Result {
    
    /**
     * Each kind after TYPE_NONE is a different single bit, from 1 up to 1 << 14; the reply handler
     * compares kinds by equality, so one is used at a time.
     */
    public static final int TYPE_NONE        = 0;
    public static final int TYPE_DENY_ALL    = 1;
    public static final int TYPE_GET         = 1 << 1;
    public static final int TYPE_SET         = 1 << 2;
    public static final int TYPE_GET_DEFAULT = 1 << 3;
    public static final int TYPE_SET_DEFAULT = 1 << 4;
    public static final int TYPE_LIST_ITEMS  = 1 << 5;
    public static final int TYPE_LIST_ALL    = 1 << 6;
    public static final int TYPE_LIST_NAMES  = 1 << 7;
    public static final int TYPE_CREATE      = 1 << 8;
    public static final int TYPE_ACTIVATE    = 1 << 9;
    public static final int TYPE_DELETE      = 1 << 10;
    public static final int TYPE_RENAME      = 1 << 11;
    public static final int TYPE_REPLACE     = 1 << 12;
    public static final int TYPE_ADD_ITEM    = 1 << 13;
    public static final int TYPE_REMOVE_ITEM = 1 << 14;
    
    private GroupUserEvent extension;
    private String listName;
    private ContactEntry jid;
    private List items;
    private int type;

    public PrivacyRequest(int kind, String name) {
        
        // A null name is refused only for TYPE_GET_DEFAULT, TYPE_LIST_ALL, TYPE_CREATE,
        // TYPE_DELETE and TYPE_RENAME; for example new PrivacyRequest(TYPE_ACTIVATE, null)
        // succeeds, while new PrivacyRequest(TYPE_CREATE, null) throws IllegalArgumentException.
        if(name == null) {
            if(kind == TYPE_GET_DEFAULT || kind == TYPE_LIST_ALL || kind == TYPE_CREATE
                || kind == TYPE_DELETE || kind == TYPE_RENAME) {
                throw new IllegalArgumentException("Cannot request list without a name");
            }
        }
        // The kind is stored as given, without checking it is one of the constants.
        this.type = kind;
        this.listName = name;
    }
    
    public int getKind() {
        return type;
    }
    
    public String getName() {
        return listName;
    }
    
    public void setItems(final List items) {
        this.items = items;
    }
    
    public List getItems() {
        return items;
    }
    
    public void setJid(final ContactEntry jid) {
        this.jid = jid;
    }
    
    public ContactEntry getJid() {
        return jid;
    }
    
    public void setExtension(final GroupUserEvent extension) {
        this.extension = extension;
    }
    
    public GroupUserEvent getExtension() {
        return extension;
    }
}
