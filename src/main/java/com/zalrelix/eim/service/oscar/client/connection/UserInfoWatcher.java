/*
 * Maps each screen name to the callbacks registered for it. Entries are created on the first add
 * and dropped when their last callback is removed.
 */
package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.ScreenName;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The users whose info a session watches (the members of its chat rooms), each with its callbacks.
 */
public final class UserInfoWatcher
{
    private final Map<ScreenName, List<UserInfoCallback>> watched = new ConcurrentHashMap<ScreenName, List<UserInfoCallback>>();

    public void addWatcher(ScreenName user, UserInfoCallback callback)
    {
        // compute runs atomically per key, so two concurrent first adds for one user end up in one
        // shared list. The same callback added twice is stored twice.
        watched.compute(user, (u, list) -> {
            if (list == null) list = new CopyOnWriteArrayList<UserInfoCallback>();
            list.add(callback);
            return list;
        });
    }

    public void removeWatcher(ScreenName user, UserInfoCallback callback)
    {
        // List.remove drops one occurrence. Returning null when the list becomes empty removes the
        // key, so no empty lists remain.
        watched.computeIfPresent(user, (u, callbacks) -> {
            callbacks.remove(callback);
            return callbacks.isEmpty() ? null : callbacks;
        });
    }
}
