/*
 * Record of a sent message: its body, a recipient that must have a name, an optional time and an
 * auto-response flag. toString formats the time through the shared EIMManagerDate instance.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;

/**
 * The <CODE>MessageSentEvent</CODE> class represents message sent.
 */
public final class MessageSentEvent extends RequestBase {
    private final Message body;
    private final User userTo;
    private final Date time;
    private final boolean autoResponse;

    /**
     * The shorter form always marks the message as not an auto-response.
     */
    public MessageSentEvent(final Message body, final User uidTo, final Date time) {
        this(body, uidTo, time, false);
    }

    public MessageSentEvent(final Message body, final User userTo,
                            final Date time, final boolean autoResponse) {
        super();
        if (null == body)
            throw new NullPointerException("body");
        if (null == userTo)
            throw new NullPointerException("uidUserTo");
        // A recipient with no name is rejected along with a null recipient.
        if (null == userTo.getName())
            throw new NullPointerException("userTo name");
        this.body = body;
        this.userTo = userTo;
        // Time is stored without any check, unlike body and recipient.
        this.time = time;
        this.autoResponse = autoResponse;
    }

    public Message getBody() {
        return body;
    }

    public User getUserTo() {
        return userTo;
    }

    public boolean isAutoResponse() {
        return autoResponse;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "To: " + userTo + "; body: " + body + ", time=" +
                EIMManagerDate.getInstance().formatDate(time) +
                "; isAutoResponse: " + autoResponse;
    }
}
