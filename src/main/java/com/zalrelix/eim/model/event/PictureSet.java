/*
 * Notification that a picture was found or set, either for the account owner or for another user.
 * Each form needs a picture with non-null data, and the non-owner form also needs a user.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.picture.PictureData;

/**
 * Picture discovered or set for someone.
 */
public final class PictureSet extends NotifyEvent {

    private final boolean owner;
    private final User user;
    private final PictureData picture;

    public PictureSet (boolean owner, User uidUser, PictureData picture) {
        // A user is required only when owner is false; the owner form stores null, so getUser
        // returns null when isOwner() is true.
        if (!owner && null == uidUser) throw new NullPointerException("uidUser");
        if (null == picture) throw new NullPointerException("picture");
        // The picture and its data are both required, so getPicture().getData() was non-null when
        // the event was built.
        if (null == picture.getData()) throw new NullPointerException("picture data");

        this.user = uidUser;
        this.picture = picture;
        this.owner = owner;
    }

    public PictureSet (PictureData picture) {
        // Owner form: passes a null user, which the owner flag allows.
        this(true, null, picture);
    }

    public PictureSet (User uidUser, PictureData picture) {
        this(false, uidUser, picture);
    }

    /**
     * Get user associated with this picture.
     * @return user
     */
    public User getUser() {
        return user;
    }

    /**
     * Get this picture.
     * @return picture
     */
    public PictureData getPicture() {
        return picture;
    }

    public boolean isOwner() { return owner; }


    public String toString() {
        // Prints "Owner" in place of the user for owner events, for example "Owner, picture=...".
        return (owner ? "Owner" : "user=" + user) + ", picture=" + picture;
    }
}
