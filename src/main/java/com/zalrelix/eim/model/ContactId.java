/*
 * Identity wrapper around a non-null Group, whose hash code, id and text form all come from that
 * Group.
 */
package com.zalrelix.eim.model;

public class ContactId implements Identifiable {
    private final Group uid;

    protected ContactId(final Group uid) {
        if (null == uid) {
            throw new NullPointerException("uid");
        }
        this.uid = uid;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // ContactId holding the same Group.
        if ((null == o) || (getClass() != o.getClass())) return false;

        final ContactId that = (ContactId) o;
        if (!uid.equals(that.uid)) return false;

        return true;
    }

    public final int hashCode() {
        return uid.hashCode();
    }

    public final Group getUid() {
        return uid;
    }

    public String getId() {
        return uid.getId();
    }

    public String toString() {
        return uid.toString();
    }

}
