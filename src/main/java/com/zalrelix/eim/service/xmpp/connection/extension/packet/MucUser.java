/*
 * Reads and writes the muc#user x element. from turns a received element into optional parts, and
 * each part is null when its child element is absent. toXml writes only the invite and the
 * decline, so password, destroy, item and status are read from incoming stanzas and never sent.
 * Invite and Decline share Notice, which reads the from, to and reason of a received notice and
 * writes the to and reason of one being sent.
 */
package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.service.xmpp.connection.packet.Element2;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;

/**
 * The muc#user element (XEP-0045) of room messages and presences: invitations, declines, room
 * destruction, the occupant item and status codes.
 */
public class MucUser implements Element2 {

    public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

    private String password;
    private Invite invite;
    private Decline decline;
    private Destroy destroy;
    private Item item;
    private Status status;

    /**
     * getChild yields a single element per name, so a presence carrying several status children
     * gives one Status. The item keeps only its role attribute.
     */
    public static MucUser from(final Extension x) {
        MucUser user = new MucUser();
        user.password = x.getChildText("password");
        Extension e = x.getChild("invite");
        if (e != null) {
            user.invite = new Invite();
            user.invite.read(e);
        }
        e = x.getChild("decline");
        if (e != null) {
            user.decline = new Decline();
            user.decline.read(e);
        }
        e = x.getChild("destroy");
        if (e != null) {
            // The destroy element's jid attribute and reason text are stored as they are.
            user.destroy = new Destroy(e.getAttribute("jid"), e.getChildText("reason"));
        }
        e = x.getChild("item");
        if (e != null) {
            user.item = new Item(e.getAttribute("role"));
        }
        e = x.getChild("status");
        if (e != null) {
            user.status = new Status(e.getAttribute("code"));
        }
        return user;
    }

    public String getPassword() {
        return password;
    }

    public Invite getInvite() {
        return invite;
    }

    public void setInvite(final Invite invite) {
        this.invite = invite;
    }

    public Decline getDecline() {
        return decline;
    }

    public void setDecline(final Decline decline) {
        this.decline = decline;
    }

    public Destroy getDestroy() {
        return destroy;
    }

    public Item getItem() {
        return item;
    }

    public Status getStatus() {
        return status;
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Builds a fresh x element that holds an invite and/or decline child, or nothing when both are
     * unset. Parts read by from, other than invite and decline, are not written back.
     */
    public String toXml() {
        Extension x = new Extension("x", NAMESPACE);
        if (invite != null) {
            x.addChild(invite.toElement("invite"));
        }
        if (decline != null) {
            x.addChild(decline.toElement("decline"));
        }
        return x.toXml();
    }

    /**
     * An invitation or decline: sent with the recipient, received with the sender.
     */
    public abstract static class Notice {

        private String from;
        private String recipient;
        private String reason;

        /**
         * Stores the sender from the from attribute, the recipient from the to attribute and the
         * optional reason text.
         */
        void read(final Extension e) {
            from = e.getAttribute("from");
            recipient = e.getAttribute("to");
            reason = e.getChildText("reason");
        }

        /**
         * Writes to and an optional reason but never from. Example: recipient r and reason "join
         * us" give <invite to="r"><reason>join us</reason></invite>.
         */
        Extension toElement(final String name) {
            Extension e = new Extension(name, null);
            e.setAttribute("to", recipient);
            if (reason != null) {
                e.addTextChild("reason", reason);
            }
            return e;
        }

        public String getFrom() {
            return from;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(final String reason) {
            this.reason = reason;
        }

        public void setRecipient(final String recipient) {
            this.recipient = recipient;
        }
    }

    public static class Invite extends Notice {
    }

    public static class Decline extends Notice {
    }

    public static class Destroy {

        private final String jid;
        private final String reason;

        Destroy(final String jid, final String reason) {
            this.jid = jid;
            this.reason = reason;
        }

        public String getJid() {
            return jid;
        }

        public String getReason() {
            return reason;
        }
    }

    public static class Item {

        private final String role;

        Item(final String role) {
            this.role = role;
        }

        public String getRole() {
            return role;
        }
    }

    /**
     * The code is kept as the attribute's text, unparsed.
     */
    public static class Status {

        private final String code;

        Status(final String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
