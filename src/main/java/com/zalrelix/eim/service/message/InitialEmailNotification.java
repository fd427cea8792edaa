package com.zalrelix.eim.service.message;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.util.bytes.Headers;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;

/**
 * Represents a message containing initial e-mail notification.
 */
public final class InitialEmailNotification extends Message {

    /**
     * Header names read from the body, which is itself a block of name-value lines.
     */
    private static final String INBOX_UNREAD_KEY = "Inbox-Unread";
    private static final String FOLDERS_UNREAD_KEY = "Folders-Unread";
    private static final String INBOX_URL_KEY = "Inbox-URL";
    private static final String FOLDERS_URL_KEY = "Folders-URL";
    private static final String POST_URL_KEY = "Post-URL";

    /**
     * Filled only by parseBody. The fields below stay null until parseHeaders reads from it.
     */
    protected final Headers headers = new Headers();

    /**
     * Boxed, so an absent count can be held as null rather than zero.
     */
    private Integer inboxUnread;
    private Integer foldersUnread;
    private String inboxUrl;
    private String foldersUrl;
    private String postUrl;

    public InitialEmailNotification() {
        // PayloadParser creates this class by reflection through this public no-argument
        // constructor. The content type is fixed here.
        this.setContentType("text/x-msmsgsinitialemailnotification; charset=UTF-8");
    }

    /**
     * Returns the number of unread Inbox emails
     *
     * @return number of unread Inbox emails
     */
    public Integer getInboxUnread() {
        return inboxUnread;
    }

    public void setInboxUnread(Integer inboxUnread) {
        this.inboxUnread = inboxUnread;
    }

    /**
     * Returns the number of unread email in folders other than the Inbox
     *
     * @return number of unread email in folders other than the Inbox
     */
    public Integer getFoldersUnread() {
        return foldersUnread;
    }

    public void setFoldersUnread(Integer foldersUnread) {
        this.foldersUnread = foldersUnread;
    }

    /**
     * Returns the URL address for the Inbox as a String
     *
     * @return URL address of Inbox
     */
    public String getInboxUrl() {
        return inboxUrl;
    }

    public void setInboxUrl(String inboxUrl) {
        this.inboxUrl = inboxUrl;
    }

    /**
     * Returns the URL address of the folders as a String
     *
     * @return URL address for folders
     */
    public String getFoldersUrl() {
        return foldersUrl;
    }

    public void setFoldersUrl(String foldersUrl) {
        this.foldersUrl = foldersUrl;
    }

    /**
     * Returns the POST URL address
     *
     * @return POST URL Address
     */
    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    @Override
    protected void dispatch(Connection session, ContactEntry contact) {
        super.dispatch(session, contact);
        ((Dispatcher) session.getConfig()).handleMessage(this, contact);
    }

    @Override
    protected void parseHeaders(byte[] buffer) {
        // Call super first. The headers are filled only in parseBody, so the reads below see
        // values only if the base parse has already run it.
        super.parseHeaders(buffer);

        this.setInboxUnread(headers.getInt(INBOX_UNREAD_KEY));
        this.setFoldersUnread(headers.getInt(FOLDERS_UNREAD_KEY));
        this.setInboxUrl(headers.getValue(INBOX_URL_KEY));
        this.setFoldersUrl(headers.getValue(FOLDERS_URL_KEY));
        this.setPostUrl(headers.getValue(POST_URL_KEY));
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        super.parseBody(buffer);

        // Decodes the full backing array from index zero, whatever the buffer's position or limit.
        headers.parse(Utf8Util.decode(ByteBuffer.wrap(buffer.array())));
    }
}
