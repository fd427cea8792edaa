package com.zalrelix.eim.model.event;

import java.util.Set;

/**
 * User or group list
 */
public final class UserList extends GroupEvent {

    private final GroupUserEvent user;
    private final Set users;

    /**
     * Neither argument is checked, so both may be null. The set is kept by reference, not copied.
     */
    public UserList (GroupUserEvent user, Set users) {
        this.user = user;
        this.users = users;
    }

    /**
     * Return user event
     * @return user
     */
    public GroupUserEvent getUser () {
        return user;
    }

    /**
     * Return the set of entries.
     * @return set
     */
    public Set getUsers () {
        return users;
    }
}
