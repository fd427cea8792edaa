/*
 * Turns an active mail notification payload into typed fields and hands it on. parseBody decodes
 * the payload as UTF-8 into the shared header table, and parseHeaders copies the From,
 * Message-URL, Post-URL, Subject, Dest-Folder, From-Addr and Id values out of that table, so the
 * fields are filled only if parseBody has run first. The subject passes through decodeSubject to
 * expand encoded words, and the folder passes through mapFolderName to give readable names.
 * dispatch then passes the filled object to the session's Dispatcher.
 */
package com.zalrelix.eim.service.message;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.util.bytes.Headers;
import com.zalrelix.eim.util.bytes.QuotedPrintable;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Represents an active mail notification message
 */
public final class ActiveMailNotification extends Message {

    /**
     * Header names that parseHeaders looks up in the header table built from the body.
     */
    private static final String FROM_HEADER = "From";
    private static final String MESSAGE_URL_HEADER = "Message-URL";
    private static final String POST_URL_HEADER = "Post-URL";
    private static final String SUBJECT_HEADER = "Subject";
    private static final String DEST_FOLDER_HEADER = "Dest-Folder";
    private static final String FROM_ADDR_HEADER = "From-Addr";
    private static final String ID_HEADER = "Id";

    /**
     * Matches a whole folder value made of 8-4-4-4-12 hex digits; mapFolderName uses it to label
     * custom folders.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}");

    /**
     * Filled from the body by parseBody and read by parseHeaders; each instance has its own table.
     */
    protected final Headers headers = new Headers();

    private String from;
    private String messageUrl;
    private String postUrl;
    private String subject;
    private String destFolder;
    private String fromAddr;
    private Integer id;

    /**
     * Decodes encoded words of the form =?charset?B|Q?text?= and keeps the plain text around them.
     * For "Hi =?UTF-8?Q?x?=" the parts are "Hi " and "UTF-8?Q?x?=", which gives "Hi " followed by
     * the decoded "x".
     */
    private static String decodeSubject(String subject) {
        // Splitting on the opening marker leaves the text before the first encoded word in
        // parts[0], and each later part starts with charset?encoding?text?=; a subject of just
        // "=?" splits into no parts and is returned unchanged.
        String[] parts = subject.split("=\\?");
        if (parts.length > 0) {
            StringBuilder buffer = new StringBuilder();
            String first = parts[0];
            if (null != first && first.length() > 0) {
                buffer.append(first);
            }
            for (int i = 1; i < parts.length; i++) {
                String[] innerParts = parts[i].split("\\?");
                // Fewer than three ?-separated pieces means this is not a full encoded word, so
                // the text after the marker is appended raw, without the marker itself.
                if (innerParts.length < 3) {
                    buffer.append(parts[i]);
                } else {
                    String charsetName = innerParts[0];
                    String encoding = innerParts[1];
                    String encodedText = innerParts[2];
                    // Only B (Base64) and Q (quoted-printable) are decoded; any other encoding
                    // letter appends the encoded text as it stands and ignores the charset.
                    if ("B".equals(encoding) || "Q".equals(encoding)) {
                        // QuotedPrintable gives one char a byte; both forms are read in the
                        // word's charset.
                        byte[] bytes = "B".equals(encoding) ? Base64.getInstance(1).decode(encodedText)
                                : QuotedPrintable.decodeString(encodedText).getBytes(StandardCharsets.ISO_8859_1);

                        try {
                            buffer.append(new String(bytes, charsetName));
                        } catch (UnsupportedEncodingException e) {
                            // An unknown charset name falls back to the platform default charset
                            // rather than failing the whole subject.
                            buffer.append(new String(bytes));
                        }
                    } else {
                        buffer.append(encodedText);
                    }
                    // Plain text after the closing "?=" of the encoded word is kept as it is, but
                    // white space between two encoded words is dropped (RFC 2047).
                    int closing = charsetName.length() + encoding.length() + encodedText.length() + 2;
                    if (parts[i].startsWith("?=", closing)) {
                        String rest = parts[i].substring(closing + 2);
                        // For "=?UTF-8?Q?a?= =?UTF-8?Q?b?=" the single space after a is blank, is
                        // not in the last part and is followed by a full encoded word, so it is
                        // dropped and the result is "ab"; text after the last word is kept.
                        if (rest.trim().length() > 0 || i == parts.length - 1 || parts[i + 1].split("\\?").length < 3) {
                            buffer.append(rest);
                        }
                    }
                }
            }
            return buffer.toString();
        }
        return subject;
    }

    /**
     * Matches folder codes case-insensitively, so "trash" and "TRASH" both become "Trash"; a
     * UUID-shaped value becomes "Custom folder" and anything else is returned unchanged.
     */
    private static String mapFolderName(String destFolder) {
        if ("ACTIVE".equalsIgnoreCase(destFolder)) {
            return "Inbox";
        } else if ("sAVeD".equalsIgnoreCase(destFolder)) {
            return "Sent";
        } else if ("drAfT".equalsIgnoreCase(destFolder)) {
            return "Drafts";
        } else if ("trAsH".equalsIgnoreCase(destFolder)) {
            return "Trash";
        } else if ("HM_BuLkMail_".equalsIgnoreCase(destFolder)) {
            return "Junk";
        } else if (UUID_PATTERN.matcher(destFolder).matches()) {
            return "Custom folder";
        }
        return destFolder;
    }

    public ActiveMailNotification() {
        this.setContentType("text/x-msmsgsactivemailnotification; charset=UTF-8");
    }

    /**
     * Returns the sender
     *
     * @return sender
     */
    public String getFrom() {
        return this.from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Returns the message URL
     *
     * @return message URL
     */
    public String getMessageUrl() {
        return this.messageUrl;
    }

    public void setMessageUrl(String messageUrl) {
        this.messageUrl = messageUrl;
    }

    /**
     * Returns the post URL
     *
     * @return post URL
     */
    public String getPostUrl() {
        return this.postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    /**
     * Returns the subject
     *
     * @return subject
     */
    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Returns the destination folder
     *
     * @return destination folder
     */
    public String getDestFolder() {
        return this.destFolder;
    }

    public void setDestFolder(String destFolder) {
        this.destFolder = destFolder;
    }

    /**
     * Returns the from address
     *
     * @return from address
     */
    public String getFromAddr() {
        return this.fromAddr;
    }

    public void setFromAddr(String fromAddr) {
        this.fromAddr = fromAddr;
    }

    /**
     * Returns the identifier
     *
     * @return identifier
     */
    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    protected void dispatch(Connection session, ContactEntry contact) {
        // The base dispatch runs first, then the session's handler is cast to Dispatcher, so the
        // session must be configured with a Dispatcher or this throws ClassCastException.
        super.dispatch(session, contact);
        ((Dispatcher) session.getConfig()).handleMessage(this, contact);
    }

    @Override
    protected void parseHeaders(byte[] buffer) {
        super.parseHeaders(buffer);

        this.setFrom(headers.getValue(FROM_HEADER));
        this.setMessageUrl(headers.getValue(MESSAGE_URL_HEADER));
        this.setPostUrl(headers.getValue(POST_URL_HEADER));
        // Subject and folder are normalised on the way in, so the getters return decoded text and
        // readable folder names, not the raw header values.
        this.setSubject(ActiveMailNotification.decodeSubject(headers.getValue(SUBJECT_HEADER)));
        this.setDestFolder(ActiveMailNotification.mapFolderName(headers.getValue(DEST_FOLDER_HEADER)));
        this.setFromAddr(headers.getValue(FROM_ADDR_HEADER));
        this.setId(headers.getInt(ID_HEADER));
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        super.parseBody(buffer);

        // Decodes the bytes of the buffer's backing array as UTF-8 and parses them as header
        // lines, which parseHeaders then reads.
        headers.parse(Utf8Util.decode(ByteBuffer.wrap(buffer.array())));
    }
}
