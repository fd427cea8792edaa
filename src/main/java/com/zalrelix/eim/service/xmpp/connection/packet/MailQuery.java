package com.zalrelix.eim.service.xmpp.connection.packet;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;

/**
 * The Google mail query (google:mail:notify): asks the account's mailbox for its unread threads,
 * optionally only those newer than a given time and thread id. A query for newer threads carries
 * an id starting with {@link #NEW_MAIL_ID}, which its answer repeats.
 */
public class MailQuery extends Query {

    public static final String NAMESPACE = "google:mail:notify";

    /**
     * Prefix of the ids of queries for the threads newer than the last seen.
     */
    public static final String NEW_MAIL_ID = "newmail-";

    private final String q;
    private final String newerThanTime;
    private final String newerThanTid;

    public MailQuery(final String user, final String to) {
        this(user, to, null, null, null);
    }

    public MailQuery(final String user, final String to, final String q, final String newerThanTime,
            final String newerThanTid) {
        setFrom(user);
        setTo(to);
        this.q = q;
        this.newerThanTime = newerThanTime;
        this.newerThanTid = newerThanTid;
        if (newerThanTid != null) {
            setPacketId(NEW_MAIL_ID + getPacketId());
        }
    }

    @Override
    public String getChildXml() {
        StringBuilder xml = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\"");
        if (q != null) {
            xml.append(" q=\"").append(StringCodecUtil.escapeXml(q)).append('"');
        }
        if (newerThanTime != null) {
            xml.append(" newer-than-time=\"").append(StringCodecUtil.escapeXml(newerThanTime)).append('"');
        }
        if (newerThanTid != null) {
            xml.append(" newer-than-tid=\"").append(StringCodecUtil.escapeXml(newerThanTid)).append('"');
        }
        return xml.append("/>").toString();
    }
}
