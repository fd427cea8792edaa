package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The buddy infos of a session and the listeners of their changes.
 */
public final class BuddyInfoManager
{
    private final Map<ScreenName, BuddyInfo> infos = new ConcurrentHashMap<ScreenName, BuddyInfo>();
    private final List<BuddyInfoListener> listeners = new CopyOnWriteArrayList<BuddyInfoListener>();

    /** The info of the buddy, created empty for a buddy not seen yet. */
    public BuddyInfo getBuddyInfo(ScreenName buddy)
    {
        BuddyInfo info = infos.get(buddy);
        if (info == null)
        {
            infos.putIfAbsent(buddy, new BuddyInfo(buddy));
            info = infos.get(buddy);
        }
        return info;
    }

    /** The info of the buddy, or null for a buddy not seen yet. */
    public BuddyInfo getKnownBuddyInfo(ScreenName buddy)
    {
        return infos.get(buddy);
    }

    public void addBuddyInfoListener(BuddyInfoListener listener)
    {
        listeners.add(listener);
    }

    public void removeBuddyInfoListener(BuddyInfoListener listener)
    {
        listeners.remove(listener);
    }

    /** Tells the listeners that a property of the buddy's info changed. */
    public void fireChanged(ScreenName buddy, String property, Object oldValue, Object newValue)
    {
        BuddyInfo info = getBuddyInfo(buddy);
        PropertyChangeEvent event = new PropertyChangeEvent(info, property, oldValue, newValue);
        for (BuddyInfoListener listener : listeners) listener.buddyInfoChanged(this, buddy, info, event);
    }

    /** Tells the listeners that the buddy's status was updated as a whole. */
    public void fireStatusUpdated(ScreenName buddy)
    {
        BuddyInfo info = getBuddyInfo(buddy);
        for (BuddyInfoListener listener : listeners) listener.buddyStatusUpdated(this, buddy, info);
    }
}
