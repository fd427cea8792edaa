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
        watched.computeIfAbsent(user, u -> new CopyOnWriteArrayList<UserInfoCallback>()).add(callback);
    }

    public void removeWatcher(ScreenName user, UserInfoCallback callback)
    {
        List<UserInfoCallback> callbacks = watched.get(user);
        if (callbacks != null && callbacks.remove(callback) && callbacks.isEmpty()) watched.remove(user, callbacks);
    }
}
