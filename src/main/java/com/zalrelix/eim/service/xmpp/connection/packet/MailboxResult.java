package com.zalrelix.eim.service.xmpp.connection.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The answer to a {@link MailQuery}: the mailbox element of google:mail:notify with the number
 * of matching threads, the result time (the mailbox id passed back as newer-than-time) and one
 * entry per thread with its id, subject and senders.
 */
public class MailboxResult extends Query {

    private long totalCount;
    private long resultTime;
    private final List<MailThread> threads = new ArrayList<MailThread>();

    public static MailboxResult from(final Extension mailbox) {
        MailboxResult result = new MailboxResult();
        result.totalCount = number(mailbox.getAttribute("total-matched"));
        result.resultTime = number(mailbox.getAttribute("result-time"));
        for (Extension info : mailbox.getChildren()) {
            if (!"mail-thread-info".equals(info.getElementName())) {
                continue;
            }
            MailThread thread = new MailThread(number(info.getAttribute("tid")), info.getChildText("subject"));
            Extension senders = info.getChild("senders");
            if (senders != null) {
                for (Extension sender : senders.getChildren()) {
                    if ("sender".equals(sender.getElementName())) {
                        thread.senders.add(new MailThread.Sender(sender.getAttribute("name"), sender.getAttribute("address")));
                    }
                }
            }
            result.threads.add(thread);
        }
        return result;
    }

    private static long number(final String value) {
        return value == null ? 0 : Long.parseLong(value.trim());
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getResultTime() {
        return resultTime;
    }

    /**
     * True for the answer to a query for new threads (its id repeats the query's).
     */
    public boolean isIncoming() {
        return getPacketId() != null && getPacketId().startsWith(MailQuery.NEW_MAIL_ID);
    }

    public Iterator<MailThread> getThreads() {
        return threads.iterator();
    }

    @Override
    public String getChildXml() {
        return "<mailbox xmlns=\"" + MailQuery.NAMESPACE + "\"/>";
    }

    /**
     * One mail thread of the mailbox.
     */
    public static class MailThread {

        private final long uid;
        private final String subject;
        private final List<Sender> senders = new ArrayList<Sender>();

        MailThread(final long uid, final String subject) {
            this.uid = uid;
            this.subject = subject;
        }

        public long getUid() {
            return uid;
        }

        public String getSubject() {
            return subject;
        }

        public Iterator<Sender> getSenders() {
            return senders.iterator();
        }

        /**
         * A sender of the thread: display name and address.
         */
        public static class Sender {

            private final String name;
            private final String address;

            Sender(final String name, final String address) {
                this.name = name;
                this.address = address;
            }

            public String getName() {
                return name;
            }

            public String getAddress() {
                return address;
            }
        }
    }
}
