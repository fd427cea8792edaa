package com.zalrelix.eim.service.room;

import com.zalrelix.eim.service.im.client.ScreenName;
import com.zalrelix.eim.service.im.protocol.snac.UserInfo;

/**
 * Room member identified by screen name alone; equals and hashCode compare only the handle, so
 * differing UserInfo never makes two entries distinct.
 */
public class Participant {
    
    private ScreenName handle;
    private UserInfo info;
    
    public Participant(UserInfo pInfo) {
        handle = new ScreenName(pInfo.getScreenname());
        info = pInfo;
    }
    public ScreenName getHandle() {
        return handle;
    }
    public UserInfo getInfo() {
        return info;
    }
    
    @Override
    public boolean equals(Object obj) {
        
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class match keeps equality symmetric when subclasses are involved.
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
        return handle.getFormatted();
    }
    
}
