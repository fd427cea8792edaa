package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.client.ScreenName;

import java.util.Set;

/**
 * Mode and the two buddy sets are separate; the "active" getters combine them.
 */
public interface PrivacyManager {
    public PrivacyMode getMode();

    /**
     * PrivacyManagerImpl returns a new set on each call, so callers may change it freely.
     */
    public Set getBlockedBuddies();

    public Set getAllowedBuddies();
    
    public void addListener(PrivacyChangeListener listener);
    
    public void removeListener(PrivacyChangeListener listener);

    /**
     * Adds the given listener and immediately notifies
     * about the state of the manager. This notification is
     * performed synchronously in the caller's thread.
     */
    public void registerListener(PrivacyChangeListener listener);
    
    /**
     * Returns the blocked buddies if the mode is BLOCK_BLOCKED,
     * otherwise an empty set.
     *
     * @return The set of blocked buddies
     */
    public Set getActiveBlocked();

    /**
     * Returns the allowed buddies if the mode is ALLOW_ALLOWED,
     * otherwise an empty set.
     *
     * @return The set of allowed buddies
     */
    public Set getActiveAllowed();
    
    /**
     * In PrivacyManagerImpl these only send a request; local state changes once the matching entry
     * event arrives.
     */
    public void blockBuddy(ScreenName buddy);
    
    public void allowBuddy(ScreenName buddy);
    
    public void unblockBuddy(ScreenName buddy);
    
    public void unallowBuddy(ScreenName buddy);
    
    public void setMode(PrivacyMode mode);
}
