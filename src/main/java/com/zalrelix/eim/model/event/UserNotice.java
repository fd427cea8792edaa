package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;

/**
 * Notice from a user.
 */
public final class UserNotice extends NotifyEvent {

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    private final int type;
    private final User userFrom;
    private final Date timestamp;

    /**
     * Stamps the notice with the current time from the shared date manager.
     */
    public UserNotice (int type, User uidUserFrom) {
        this(type, uidUserFrom, EIMManagerDate.getInstance().getNow());
    }

    public UserNotice (int type, User uidUserFrom, Date timestamp) {
        // Only TYPE_ONE to TYPE_THREE (1 to 3) are accepted. Any other value, such as 0, throws
        // before the null checks.
        if (type != TYPE_ONE && type != TYPE_TWO && type != TYPE_THREE) throw new IllegalArgumentException("type");
        if (null == uidUserFrom) throw new NullPointerException("uidUserFrom");
        if (null == timestamp) throw new NullPointerException("timeStamp");

        this.type = type;
        this.userFrom = uidUserFrom;
        this.timestamp = timestamp;
    }

    /**
     * Get type of event.
     * @return "TYPE_XXX" value;
     */
    public int getType () { return type; }

    /**
     * Get user that sent the notice
     * @return user
     */
    public User getUserFrom () {
        return userFrom;
    }

    /**
     * Get event timestamp
     * @return timestamp ([OUT] Never <code>null</code>)
     */
    public Date getTimestamp () {
        return timestamp;
    }
}
