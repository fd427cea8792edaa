/*
 * Notification that new or unread emails arrived. It holds the two counts and a list of email
 * details whose size is capped by the larger count. Every constructor ends in the four-argument
 * one, which checks the counts before copying any supplied emails through addEmail. The counts are
 * fixed, but the list can keep growing through addEmail up to the cap.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.email.EIMEmailInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The <CODE>NotifyEvent</CODE> issued when new or unread emails are received.
 */
public final class EmailInEvent extends NotifyEvent {
    /** Marks a count that is not given */
    public static final int NO_COUNT = -1;

    /**
     * Holds NO_COUNT when the unread total was not given.
     */
    private final int countUnread;
    private final int countNew;
    private final List emails;

    public EmailInEvent(final int countNew) {
        this(countNew, NO_COUNT);
    }

    public EmailInEvent(final int countNew, final int countUnread) {
        this(countNew, countUnread, null);
    }

    public EmailInEvent(final int countNew, final List listEmails) {
        this(countNew, NO_COUNT, listEmails);
    }

    public EmailInEvent(final int countNew,  final int countUnread, final List listEmails) {
        super();
        // At least one count must be positive: (0, NO_COUNT) is rejected, while (0, 3) passes.
        if (countNew <= 0 && countUnread <= 0)
            throw new IllegalArgumentException(
                    "Both new emails count and unread emails count cannot be invalid");
        // The ordering check runs only when an unread count is given, so (4, NO_COUNT) passes but
        // (4, 3) is rejected.
        if (countUnread > 0 && countNew > countUnread)
            throw new IllegalArgumentException(
                    "New emails count cannot be greater than unread emails count");
        this.countNew = countNew;
        this.countUnread = countUnread;
        // The list must exist before the copy loop, because addEmail reads its size.
        this.emails = new LinkedList();
        // Copying through addEmail applies the same null and size checks, so a supplied list
        // longer than the cap aborts construction.
        if (null != listEmails)
            for (final Iterator i = listEmails.iterator(); i.hasNext();)
                addEmail((EIMEmailInfo) i.next());
    }

    public void addEmail(final EIMEmailInfo emailInfo)
            throws NullPointerException, IllegalStateException {

        if (null == emailInfo)
            throw new NullPointerException("info");
        // The cap is the larger count: with (2, 5) five infos fit and the sixth throws, while with
        // (3, NO_COUNT) the fourth throws.
        if (emails.size() + 1 > Math.max(countNew, countUnread))
            throw new IllegalArgumentException(
                    "Too many infos, max allowed : " + Math.max(countNew, countUnread));
        emails.add(emailInfo);
    }

    public int getCountNew() {
        return countNew;
    }

    public int getCountUnread() {
        return countUnread;
    }

    /**
     * Returns a read-only view that still reflects later addEmail calls.
     */
    public List getEmails() {
        return Collections.unmodifiableList(emails);
    }

    @Override
    public String toString() {
        return "EIMEventInEmail{" +
                "countNewTotal=" + countNew +
                ", countUnreadTotal=" + countUnread +
                ", listEmailKnown=" +
                (emails.size() > 0 ? DbgEx.toString(" list:", emails, 0) : "");
    }
}
