/*
 * Turns address book XML into a map from contact ids to UserDetails and builds the XML for
 * requests about a single contact. It also offers static helpers that merge and test details.
 * parse reads every ct element, keeps the attributes listed in KEYS and adds an in-book marker,
 * preserving document order. buildRequest and toXml write one contact back with the same
 * attributes. KEYS is the one list that decides which attributes are read, written, cleared on
 * replace, counted by hasDetails and offered by getCapMap.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The address book of a YIM account as the address book URLs exchange it: an "ab" element with
 * one "ct" element a contact, whose "yi" attribute is the contact's id and whose other attributes
 * are its details under the keys of UserDetails. A change request names the owner ("ow") and the
 * command ("cm": 1000 update, 1001 add, 1002 delete).
 */
final class AddressBookXml {

    /**
     * Read once, when the class loads, from the logger's tag. It is not consulted anywhere else in
     * this class.
     */
    static final boolean traceEnabled = EIMLogger.getLogger().getTag("YimLogAB", false);

    /** Marks details that came from the address book. */
    private static final String IN_BOOK_KEY = "IsInAddressBook";

    /** The details the address book keeps. */
    private static final String[] KEYS = { "StrNameFirst", "StrNameLast", "StrNameNick", "StrEmail", "StrPhoneHome",
        "StrPhoneWork", "StrPhoneMobile", "StrCompany", "StrComment" };

    /**
     * Keyed by YimUserUid in document order. If a yi value repeats, the entry keeps the position
     * of its first appearance but the details of its last.
     */
    private final Map entries;

    private AddressBookXml(final Map entries) {
        this.entries = entries;
    }

    /**
     * Reads the contacts of the XML; the owner's own entry is left out when skipOwner is set.
     */
    static AddressBookXml parse(final YimUidFactory factory, final String xml, final boolean skipOwner)
        throws ProtocolException2 {
        final Map entries = new LinkedHashMap();
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities and the external DTD are switched off, so parsing reads only the
            // given string and never loads other resources named in it.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            final Document doc = dbf.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            // getElementsByTagName searches the whole tree, so ct elements are found at any depth,
            // not only directly under ab.
            final NodeList contacts = doc.getElementsByTagName("ct");
            for (int i = 0; i < contacts.getLength(); i++) {
                final Element contact = (Element) contacts.item(i);
                final YimUserUid uid = factory.createUsername(contact.getAttribute("yi"));
                // The owner is skipped only when the parsed uid equals factory.getUid(). With
                // skipOwner false, the owner is kept like any other contact.
                if (skipOwner && uid.equals(factory.getUid())) {
                    continue;
                }
                final Map values = new HashMap();
                for (int k = 0; k < KEYS.length; k++) {
                    // Only attributes that are present get stored, so an absent attribute stays
                    // absent instead of becoming an empty value.
                    if (contact.hasAttribute(KEYS[k])) {
                        values.put(KEYS[k], contact.getAttribute(KEYS[k]));
                    }
                }
                // Every parsed entry carries the marker, which isInAddressBook tests. contact
                // never writes it back, because it is not in KEYS.
                values.put(IN_BOOK_KEY, Boolean.TRUE);
                entries.put(uid, new UserDetails(values));
            }
        } catch (final Exception ex) {
            // Any failure, from parser setup, malformed XML or createUsername, becomes one
            // ProtocolException2 that carries the whole XML text.
            throw new ProtocolException2("Invalid address book: " + xml, ex);
        }
        return new AddressBookXml(entries);
    }

    /**
     * Returns the internal map itself, not a copy, so changes made by the caller change this book.
     */
    Map getEntries() {
        return entries;
    }

    /**
     * Null for a uid that is not in the book, and for the owner when parse skipped it.
     */
    UserDetails getDetails(final User uid) {
        return (UserDetails) entries.get(uid);
    }

    String getSummary() {
        return entries.size() + " contacts";
    }

    /**
     * The current details with those of the diff over them.
     */
    static UserDetails merge(final UserDetails current, final UserDetails diff) {
        // current is copied first, so neither input changes. Keys in diff win and keys found only
        // in current survive. Example: {StrNameFirst=Ann, StrPhoneHome=1} merged with
        // {StrPhoneHome=2} gives {StrNameFirst=Ann, StrPhoneHome=2}.
        final Map values = new HashMap(current.asMap());
        values.putAll(diff.asMap());
        return new UserDetails(values);
    }

    static boolean isInAddressBook(final UserDetails details) {
        // Comparing against Boolean.TRUE makes a missing or null marker read as false.
        return Boolean.TRUE.equals(details.getBoolean(IN_BOOK_KEY));
    }

    /**
     * The details to store: with replace the address book keys are those given, else the given
     * ones go over the current ones.
     */
    static UserDetails mergeUpdate(final UserDetails current, final UserDetails details, final boolean replace) {
        // Without replace this is a plain merge, so a key missing from details keeps its current
        // value.
        if (false == replace) {
            return merge(current, details);
        }
        final Map values = new HashMap(current.asMap());
        // Every address book key is cleared first, so keys missing from details are dropped, while
        // keys outside KEYS, such as the in-book marker, survive. Example: {StrNameFirst=Ann,
        // StrComment=c, IsInAddressBook=true} with details {StrNameFirst=Bo} gives
        // {StrNameFirst=Bo, IsInAddressBook=true}.
        for (int k = 0; k < KEYS.length; k++) {
            values.remove(KEYS[k]);
        }
        values.putAll(details.asMap());
        return new UserDetails(values);
    }

    static boolean hasDetails(final UserDetails details) {
        // True as soon as one KEYS value is non-empty. Details that hold only the in-book marker
        // or empty strings count as having none.
        for (int k = 0; k < KEYS.length; k++) {
            final String value = details.getString(KEYS[k]);
            if (null != value && value.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps one contact in an ab element stamped with the owner id and the command number. The
     * result has no XML declaration and is returned as UTF-8 bytes.
     */
    static byte[] buildRequest(final YimUserUid owner, final YimUserUid uid, final int command, final UserDetails details)
        throws ProtocolException2 {
        final Document doc = newDocument();
        final Element book = doc.createElement("ab");
        book.setAttribute("ow", owner.getId());
        book.setAttribute("cm", String.valueOf(command));
        book.appendChild(contact(doc, uid, details));
        doc.appendChild(book);
        return write(doc).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The same single-contact element as buildRequest, but without the ow and cm attributes, and
     * returned as a string.
     */
    static String toXml(final YimUserUid uid, final UserDetails details) throws ProtocolException2 {
        final Document doc = newDocument();
        final Element book = doc.createElement("ab");
        book.appendChild(contact(doc, uid, details));
        doc.appendChild(book);
        return write(doc);
    }

    private static Element contact(final Document doc, final YimUserUid uid, final UserDetails details) {
        final Element contact = doc.createElement("ct");
        contact.setAttribute("yi", uid.getId());
        for (int k = 0; k < KEYS.length; k++) {
            final String value = details.getString(KEYS[k]);
            // Null values are left out, but an empty string is written as an empty attribute.
            if (null != value) {
                contact.setAttribute(KEYS[k], value);
            }
        }
        return contact;
    }

    private static Document newDocument() throws ProtocolException2 {
        try {
            // Each call makes a fresh factory and builder. Any configuration failure becomes a
            // ProtocolException2.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (final Exception ex) {
            throw new ProtocolException2(ex);
        }
    }

    private static String write(final Document doc) throws ProtocolException2 {
        try {
            final StringWriter out = new StringWriter();
            final javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // With the declaration omitted, the output starts directly with the ab element.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (final Exception ex) {
            throw new ProtocolException2(ex);
        }
    }

    /**
     * The details the address book keeps, each with the actions allowed on it.
     */
    static Map getCapMap() {
        // Every key maps to the same ACTION_PROP_ALL value. A new map is built on each call, so
        // one caller's changes do not affect another.
        final Map result = new HashMap();
        for (int k = 0; k < KEYS.length; k++) {
            result.put(KEYS[k], Integer.valueOf(IEIMCaps.ACTION_PROP_ALL));
        }
        return result;
    }
}
