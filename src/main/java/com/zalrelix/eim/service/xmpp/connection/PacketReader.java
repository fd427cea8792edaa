/*
 * Builds a tree of Extension elements from the XML stream and converts message, presence and iq
 * elements into packets. readElement is the entry point; it keeps one character of lookahead in
 * pushedBack and, across calls, the namespace prefixes of the current stream root in streamScope.
 * The first call after a stream opens returns the root element, and each later call returns one
 * child of that root. toPacket is static and is applied to each returned stanza; it uses the
 * toQuery and toError helpers.
 */
package com.zalrelix.eim.service.xmpp.connection;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.DelayedPresence;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.DiscoInfo;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.DiscoItems;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.MucOwner;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.MucUser;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.VCard;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.connection.packet.ChatMessage;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.IqPacket;
import com.zalrelix.eim.service.xmpp.connection.packet.MailQuery;
import com.zalrelix.eim.service.xmpp.connection.packet.MailboxResult;
import com.zalrelix.eim.service.xmpp.connection.packet.NewMailNotification;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.PacketWrapper;
import com.zalrelix.eim.service.xmpp.connection.packet.PrivacyItem;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;
import com.zalrelix.eim.service.xmpp.connection.packet.RosterPacket;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads the server's XML stream one top-level element at a time and turns stanzas into packets.
 * It reads character by character, so nothing after an element is consumed before it is
 * returned; the stream can then switch to TLS or restart after authentication.
 */
class PacketReader {

    /**
     * This namespace identifies the stream root; readElement compares the root's resolved
     * namespace with it, whatever prefix the server used.
     */
    static final String STREAM_NS = "http://etherx.jabber.org/streams";
    /**
     * Whitespace-only text is kept as children only inside elements in this namespace, so that
     * formatted messages keep their spacing.
     */
    private static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

    private final Reader in;
    /**
     * This holds one character of lookahead, with -1 meaning none; readName and readElement put
     * back the character that ended their token.
     */
    private int pushedBack = -1;
    /**
     * These are the prefixes declared on the current stream root. Each top-level element starts
     * from a copy, and the map is replaced whenever a new root is read, such as when the stream
     * restarts.
     */
    private Map<String, String> streamScope = new HashMap<String, String>();

    PacketReader(final Reader in) {
        this.in = in;
    }

    /**
     * The next element below the stream root, the stream root itself when a new stream opens (its
     * children then follow), or null when the server closes the stream.
     */
    Extension readElement() throws IOException {
        // open is the stack of unclosed elements, outermost first; when it empties again, the
        // element just closed is complete.
        LinkedList<Extension> open = new LinkedList<Extension>();
        // This runs parallel to open: each entry is the prefix map in force inside the matching
        // element, so a child inherits its parent's declarations.
        LinkedList<Map<String, String>> scopes = new LinkedList<Map<String, String>>();
        // Character data collects here until the next tag and is then given to the innermost open
        // element by flushText.
        StringBuilder text = new StringBuilder();
        while (true) {
            int c = read();
            if (c != '<') {
                // Characters outside any element, such as whitespace keep-alives between stanzas,
                // are dropped.
                if (!open.isEmpty()) {
                    text.append((char) c);
                }
                continue;
            }
            c = read();
            if (c == '?') {
                // XML declarations and processing instructions are skipped whole.
                readUntil("?>");
            } else if (c == '!') {
                // After "<!", a '[' starts a CDATA section and anything else is treated as a
                // comment, whose first '-' has already been read.
                if (read() == '[') {
                    readUntil("CDATA[");
                    // CDATA content is literal, but flushText later unescapes all collected text,
                    // so '&' is escaped here first.
                    text.append(readUntil("]]>").replace("&", "&amp;"));
                } else {
                    readUntil("-->");
                }
            } else if (c == '/') {
                // This is a closing tag; its name is not checked against the element being closed,
                // which is always the innermost open one.
                String name = readUntil(">").trim();
                // A closing tag with nothing open is either the end of the stream, such as
                // "</stream:stream>", which gives null, or is ignored.
                if (open.isEmpty()) {
                    if (name.endsWith("stream")) {
                        return null;
                    }
                    continue;
                }
                Extension done = open.removeLast();
                scopes.removeLast();
                // Text that was pending when the tag closed belongs to the element being closed,
                // not to its parent.
                flushText(done, text);
                if (open.isEmpty()) {
                    return done;
                }
            } else {
                // The character after '<' is the first letter of the name, so it is put back for
                // readName.
                pushedBack = c;
                if (!open.isEmpty()) {
                    // Text read before this child belongs to the parent and must be flushed before
                    // the child starts.
                    flushText(open.getLast(), text);
                }
                // The child gets a copy of its parent's prefix map, so its own declarations do not
                // leak to its siblings or to its parent.
                Map<String, String> scope = new HashMap<String, String>(scopes.isEmpty()
                        ? streamScope : scopes.getLast());
                Map<String, String> attributes = new LinkedHashMap<String, String>();
                String name = readName();
                boolean empty = readAttributes(attributes);
                for (Map.Entry<String, String> attr : attributes.entrySet()) {
                    if (attr.getKey().equals("xmlns")) {
                        // The default namespace is stored under the empty prefix.
                        scope.put("", attr.getValue());
                    } else if (attr.getKey().startsWith("xmlns:")) {
                        scope.put(attr.getKey().substring(6), attr.getValue());
                    }
                }
                int colon = name.indexOf(':');
                String local = colon < 0 ? name : name.substring(colon + 1);
                // An unprefixed name takes the default namespace, and a prefix that was never
                // declared gives a null namespace.
                Extension element = new Extension(local, scope.get(colon < 0 ? "" : name.substring(0, colon)));
                for (Map.Entry<String, String> attr : attributes.entrySet()) {
                    // Namespace declarations are not stored as attributes; other attribute names
                    // are rewritten by qualified.
                    if (!attr.getKey().startsWith("xmlns")) {
                        element.setAttribute(qualified(attr.getKey(), scope), attr.getValue());
                    }
                }
                // The stream root is returned at once without being pushed on open, because it
                // stays open for the whole session; its children then come back one per call as
                // top-level elements.
                if (open.isEmpty() && local.equals("stream") && STREAM_NS.equals(element.getNamespace())) {
                    streamScope = scope;
                    return element;
                }
                if (empty) {
                    // A self-closing element at top level is a whole stanza by itself.
                    if (open.isEmpty()) {
                        return element;
                    }
                    open.getLast().addChild(element);
                } else {
                    // An element that has content is attached to its parent when it opens, so
                    // children keep document order, and it stays on the stack until its closing
                    // tag.
                    if (!open.isEmpty()) {
                        open.getLast().addChild(element);
                    }
                    open.add(element);
                    scopes.add(scope);
                }
            }
        }
    }

    /**
     * An attribute name with a declared prefix becomes "{namespace}local" (gr:t is
     * "{google:roster}t"); any other name stays as written.
     */
    private static String qualified(final String name, final Map<String, String> scope) {
        int colon = name.indexOf(':');
        // A name without a colon, or with a prefix missing from the scope, keeps its written form.
        String namespace = colon < 0 ? null : scope.get(name.substring(0, colon));
        return namespace == null ? name : "{" + namespace + "}" + name.substring(colon + 1);
    }

    /**
     * Text before the first child is the element's text; later text becomes a child without name.
     * Blank text between elements is dropped except in XHTML.
     */
    private static void flushText(final Extension element, final StringBuilder text) {
        if (text.length() == 0) {
            return;
        }
        // Each run of text is unescaped once, here, for both text and CDATA.
        String value = StringCodecUtil.unescapeXml(text.toString());
        // The buffer is cleared so that the same text is not given to a second element.
        text.setLength(0);
        // In "<body>hi<b>x</b> there</body>", "hi" becomes the body's text and " there" becomes a
        // child without a name after b.
        if (element.getChildren().isEmpty() && element.getText() == null) {
            element.setText(value);
        } else if (value.trim().length() > 0 || XHTML_NS.equals(element.getNamespace())) {
            element.addChild(new Extension("", null)).setText(value);
        }
    }

    private int read() throws IOException {
        if (pushedBack >= 0) {
            int c = pushedBack;
            pushedBack = -1;
            return c;
        }
        int c = in.read();
        // End of input throws instead of returning -1, so the loops in readElement, readUntil and
        // readAttributes never need their own end check.
        if (c < 0) {
            throw new EOFException("Stream closed by server");
        }
        return c;
    }

    private String readName() throws IOException {
        StringBuilder name = new StringBuilder();
        int c = read();
        // A name ends at whitespace, '>' or '/', so "<presence/>" gives the name presence.
        while (c != '>' && c != '/' && !Character.isWhitespace(c)) {
            name.append((char) c);
            c = read();
        }
        // The character that ended the name is put back so that readAttributes sees the '>' or
        // '/'.
        pushedBack = c;
        return name.toString();
    }

    /**
     * Reads the attributes up to the end of the tag; true if the tag closes itself.
     */
    private boolean readAttributes(final Map<String, String> attributes) throws IOException {
        while (true) {
            int c = read();
            if (c == '>') {
                return false;
            }
            if (c == '/') {
                // This consumes the '>' after '/' so that the next read starts after the tag.
                read();
                return true;
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            StringBuilder name = new StringBuilder();
            // The attribute name runs up to '=' or whitespace, so both "a=" and "a =" are read as
            // a.
            while (c != '=' && !Character.isWhitespace(c)) {
                name.append((char) c);
                c = read();
            }
            // This skips ahead to the opening quote, of either kind.
            while (c != '"' && c != '\'') {
                c = read();
            }
            // The value ends at the same quote character that opened it, so a='x"y' gives x"y.
            attributes.put(name.toString(), StringCodecUtil.unescapeXml(readUntil(String.valueOf((char) c))));
        }
    }

    private String readUntil(final String end) throws IOException {
        StringBuilder s = new StringBuilder();
        // The end of the buffer is compared with the terminator after each character, so the
        // terminator itself is consumed. For example, readUntil("?>") on ' version="1.0"?>'
        // returns ' version="1.0"'.
        while (s.length() < end.length() || !s.substring(s.length() - end.length()).equals(end)) {
            s.append((char) read());
        }
        return s.substring(0, s.length() - end.length());
    }

    /**
     * The packet for a message, presence or iq element; null for anything else.
     */
    static Packet toPacket(final Extension stanza) {
        Packet packet;
        // Children that do not become fields of the packet are collected here and then turned into
        // the error or extensions further down.
        List<Extension> rest = new ArrayList<Extension>();
        String type = stanza.getAttribute("type");
        if (stanza.getElementName().equals("message")) {
            ChatMessage message = new ChatMessage();
            // A message without a type is normal; any other value is looked up by name in
            // ChatMessage.Type.
            message.setType(type == null ? ChatMessage.Type.normal : ChatMessage.Type.valueOf(type));
            for (Extension child : stanza.getChildren()) {
                // Only the first body is used, and an empty body element gives ""; any later body
                // goes to rest.
                if (child.getElementName().equals("body") && message.getBody() == null) {
                    message.setBody(child.getText() != null ? child.getText() : "");
                } else if (child.getElementName().equals("thread")) {
                    message.setThreadId(child.getText());
                } else {
                    rest.add(child);
                }
            }
            packet = message;
        } else if (stanza.getElementName().equals("presence")) {
            // A presence without a type, or a probe, is read as available.
            PacketWrapper presence = new PacketWrapper(type == null || type.equals("probe")
                    ? PacketWrapper.Type.available : PacketWrapper.Type.valueOf(type));
            for (Extension child : stanza.getChildren()) {
                if (child.getElementName().equals("show") && child.getText() != null) {
                    presence.setShow(PacketWrapper.Show.valueOf(child.getText().trim()));
                } else if (child.getElementName().equals("status")) {
                    presence.setStatus(child.getText());
                } else if (child.getElementName().equals("priority") && child.getText() != null) {
                    // The priority text is trimmed before parsing, so surrounding whitespace is
                    // accepted.
                    presence.setPriority(Integer.parseInt(child.getText().trim()));
                } else {
                    rest.add(child);
                }
            }
            packet = presence;
        } else if (stanza.getElementName().equals("iq")) {
            Extension query = null;
            // An iq keeps error children and takes the first other child as its query; any further
            // non-error children are not kept.
            for (Extension child : stanza.getChildren()) {
                if (child.getElementName().equals("error")) {
                    rest.add(child);
                } else if (query == null) {
                    query = child;
                }
            }
            // An iq with no query child reaches toQuery with null and ends up as an IqPacket built
            // from null.
            Query iq = toQuery(query);
            iq.setType(Query.Type.fromValue(type));
            packet = iq;
        } else {
            return null;
        }
        // The id, from and to attributes are copied for all three stanza kinds; any of them may be
        // null.
        packet.setPacketId(stanza.getAttribute("id"));
        packet.setFrom(stanza.getAttribute("from"));
        packet.setTo(stanza.getAttribute("to"));
        for (Extension child : rest) {
            // If several error children are present, the last one is the one stored.
            if (child.getElementName().equals("error")) {
                packet.setError(toError(child));
            } else if (child.getElementName().equals("x") && MucUser.NAMESPACE.equals(child.getNamespace())) {
                packet.addExtension(MucUser.from(child));
            } else if (child.getElementName().equals("html") && XhtmlExtension.NAMESPACE.equals(child.getNamespace())) {
                packet.addExtension(XhtmlExtension.from(child));
            } else {
                packet.addExtension(child);
            }
        }
        return packet;
    }

    private static Query toQuery(final Extension query) {
        // A missing query gives the empty namespace, and a query with no namespace gives the text
        // "null"; both fall through to the raw IqPacket at the end.
        String ns = query == null ? "" : String.valueOf(query.getNamespace());
        if (ns.equals(RosterPacket.NAMESPACE)) {
            RosterPacket roster = new RosterPacket();
            // Only item children become roster entries; other children of the roster query are
            // skipped.
            for (Extension e : query.getChildren()) {
                if (!e.getElementName().equals("item")) {
                    continue;
                }
                RosterPacket.Item item = new RosterPacket.Item(e.getAttribute("jid"), e.getAttribute("name"));
                if (e.getAttribute("subscription") != null) {
                    item.setSubscription(RosterPacket.Subscription.valueOf(e.getAttribute("subscription")));
                }
                // ask="subscribe" and ask="unsubscribe" mark pending changes; any other ask value
                // leaves the item status unset.
                if ("subscribe".equals(e.getAttribute("ask"))) {
                    item.setItemStatus(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
                } else if ("unsubscribe".equals(e.getAttribute("ask"))) {
                    item.setItemStatus(RosterPacket.ItemStatus.UNSUBSCRIPTION_PENDING);
                }
                // The key here is the qualified name that readElement built, so it is found only
                // when the server declared the google:roster prefix on the item or on an element
                // above it.
                if (e.getAttribute("{google:roster}t") != null) {
                    Extension google = new Extension("t", "google:roster");
                    google.setAttribute("t", e.getAttribute("{google:roster}t"));
                    item.addExtension(google);
                }
                for (Extension group : e.getChildren()) {
                    // Empty group elements are skipped, so an item can end up with no groups.
                    if (group.getElementName().equals("group") && group.getText() != null) {
                        item.addGroup(group.getText());
                    }
                }
                roster.addItem(item);
            }
            return roster;
        } else if (ns.equals(IqPacket.NAMESPACE)) {
            IqPacket privacy = new IqPacket();
            for (Extension e : query.getChildren()) {
                String name = e.getAttribute("name");
                // Active and default entries are stored only when they carry a name.
                if (e.getElementName().equals("active") && name != null) {
                    privacy.setActiveList(name);
                } else if (e.getElementName().equals("default") && name != null) {
                    privacy.setDefaultList(name);
                } else if (e.getElementName().equals("list")) {
                    List<PrivacyItem> items = new ArrayList<PrivacyItem>();
                    for (Extension i : e.getChildren()) {
                        if (i.getElementName().equals("item")) {
                            PrivacyItem item = new PrivacyItem(i.getAttribute("type"),
                                    "allow".equals(i.getAttribute("action")), Integer.parseInt(i.getAttribute("order")));
                            item.setValue(i.getAttribute("value"));
                            items.add(item);
                        }
                    }
                    // Each list element gives one named list, in document order; a list without
                    // items is stored with an empty list.
                    privacy.setList(name, items);
                }
            }
            return privacy;
        } else if (ns.equals(VCard.NAMESPACE)) {
            return VCard.from(query);
        } else if (ns.equals(DelayedPresence.NAMESPACE)) {
            DelayedPresence last = new DelayedPresence();
            // The seconds value is set only when the attribute is present.
            if (query.getAttribute("seconds") != null) {
                last.setSeconds(Long.parseLong(query.getAttribute("seconds")));
            }
            return last;
        } else if (ns.equals(DiscoItems.NAMESPACE)) {
            return DiscoItems.from(query);
        } else if (ns.equals(DiscoInfo.NAMESPACE)) {
            return DiscoInfo.from(query);
        } else if (ns.equals(MailQuery.NAMESPACE)) {
            // The mail namespace covers both the new-mail notice and a mailbox result, so the
            // element name decides which one is built.
            return query.getElementName().equals("new-mail") ? new NewMailNotification() : MailboxResult.from(query);
        } else if (ns.equals(MucOwner.NAMESPACE)) {
            MucOwner owner = new MucOwner();
            // A MUC owner query keeps its children unparsed, in order.
            for (Extension e : query.getChildren()) {
                owner.addExtension(e);
            }
            return owner;
        }
        return new IqPacket(query);
    }

    private static Packet.Error toError(final Extension error) {
        String condition = null;
        String text = null;
        // The text child gives the message, and the first other child that has a name gives the
        // condition; children without a name, created by flushText, are skipped.
        for (Extension child : error.getChildren()) {
            if (child.getElementName().equals("text")) {
                text = child.getText();
            } else if (condition == null && child.getElementName().length() > 0) {
                condition = child.getElementName();
            }
        }
        // The code is 0 when the error has no numeric code attribute. For example, <error
        // type="cancel"><item-not-found/></error> gives type cancel, condition item-not-found, no
        // text and code 0.
        int code = 0;
        if (error.getAttribute("code") != null) {
            code = Integer.parseInt(error.getAttribute("code"));
        }
        return new Packet.Error(error.getAttribute("type"), condition, text, code);
    }
}
