/*
 * Wraps a chat member's UserInfo together with a ScreenName built from it. Equality and hashing
 * use only that ScreenName, so a set of participants treats two UserInfo records for the same name
 * as one member. getHandle and getScreenName return the same object.
 */
package com.zalrelix.eim.service.room;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatMember;
import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;

public class Participant implements ChatMember {
    
    private ScreenName handle;
    private UserInfo info;
    
    /**
     * The handle is fixed at construction, and the UserInfo is kept as given.
     */
    public Participant(UserInfo pInfo) {
        handle = new ScreenName(pInfo.getScreenName());
        info = pInfo;
    }
    public ScreenName getHandle() {
        return handle;
    }
    public ScreenName getScreenName() {
        return handle;
    }
    public UserInfo getInfo() {
        return info;
    }
    
    @Override
    public boolean equals(Object obj) {
        
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class check means a subclass instance never equals a Participant, which keeps
        // equals symmetric.
        if (getClass() != obj.getClass()) return false;
        
        Participant other = (Participant) obj;
        return handle.equals(other.handle);
    }
    @Override
    public int hashCode() {
        return handle.hashCode();
    }
    
    @Override
    public String toString() {
        return handle.getName();
    }
    
}
