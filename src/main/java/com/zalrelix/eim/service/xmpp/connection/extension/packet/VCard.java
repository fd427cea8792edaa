/*
 * Holds a vcard-temp vCard and moves it over the wire. from parses a received vCard element into
 * flat maps: name parts, ORGNAME and childless elements go into fields, addresses and phones are
 * split into home and work maps, up to two e-mails are kept, and the photo is decoded from base64.
 * As an IQ, getChildXml writes an empty vCard for a GET and rebuilds the whole element from the
 * same maps for a SET. The two reading calls register a dispatcher on a queue filtered by this
 * packet's id before sending. copyFrom moves a parsed card's details into this one.
 */
package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.service.xmpp.XmppServiceBridge;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketIdFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;
import com.zalrelix.eim.service.xmpp.handler.XmppPacketDispatcher;
import com.zalrelix.eim.service.xmpp.privacy.packet.QueryResult;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A vCard (XEP-0054, vcard-temp): the details and photo of the owner or a contact. Read with
 * {@link #requestVCard} or {@link #sendTo(XmppServiceBridge, RequestBase)}, written with
 * {@link #sendTo(XmppServiceBridge)}.
 */
public class VCard extends Query {

    public static final String NAMESPACE = "vcard-temp";

    /**
     * Only setName and getJid touch this, and getChildXml does not write it.
     */
    private String jid;
    /** Plain fields (FN, URL, NICKNAME ...) and the name parts, ORGNAME and the e-mails. */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    /**
     * Keyed by ADR child element names, such as STREET, with their text.
     */
    private final Map<String, String> homeAddress = new LinkedHashMap<String, String>();
    private final Map<String, String> workAddress = new LinkedHashMap<String, String>();
    /**
     * Keyed by the TEL type marker name, such as VOICE, with the number.
     */
    private final Map<String, String> homePhones = new LinkedHashMap<String, String>();
    private final Map<String, String> workPhones = new LinkedHashMap<String, String>();
    /**
     * The USERID of the first and second EMAIL elements; further ones are ignored.
     */
    private String email;
    private String email2;
    private byte[] photo;

    public static VCard from(final Extension card) {
        VCard vcard = new VCard();
        for (Extension child : card.getChildren()) {
            String name = child.getElementName();
            // The name parts go into the same map as the plain fields, so
            // <N><GIVEN>Ann</GIVEN></N> becomes fields GIVEN=Ann.
            if (name.equals("N")) {
                for (Extension part : child.getChildren()) {
                    vcard.fields.put(part.getElementName(), part.getText());
                }
            } else if (name.equals("ORG")) {
                // Only ORGNAME is kept from ORG; its other children are dropped.
                vcard.fields.put("ORGNAME", child.getChildText("ORGNAME"));
            } else if (name.equals("EMAIL")) {
                if (vcard.email == null) {
                    vcard.email = child.getChildText("USERID");
                } else if (vcard.email2 == null) {
                    vcard.email2 = child.getChildText("USERID");
                }
            } else if (name.equals("PHOTO")) {
                String data = child.getChildText("BINVAL");
                // The MIME decoder skips line breaks, which wrapped BINVAL text contains. The
                // photo's TYPE is not kept.
                vcard.photo = data == null ? null : Base64.getMimeDecoder().decode(data);
            } else if (name.equals("ADR") || name.equals("TEL")) {
                // The WORK marker selects the work map; an ADR or TEL without it goes to the home
                // map.
                boolean work = child.getChild("WORK") != null;
                Map<String, String> target = name.equals("ADR") ? (work ? vcard.workAddress : vcard.homeAddress)
                        : (work ? vcard.workPhones : vcard.homePhones);
                String number = child.getChildText("NUMBER");
                for (Extension part : child.getChildren()) {
                    // Every ADR child that has text is stored under its element name.
                    if (name.equals("ADR") && part.getText() != null) {
                        target.put(part.getElementName(), part.getText());
                    } else if (name.equals("TEL") && !part.getElementName().equals("NUMBER")
                            && !part.getElementName().equals("HOME") && !part.getElementName().equals("WORK")) {
                        // Each TEL child other than NUMBER, HOME or WORK counts as a type and gets
                        // the same number. Example:
                        // <TEL><WORK/><VOICE/><CELL/><NUMBER>123</NUMBER></TEL> stores VOICE=123
                        // and CELL=123 in workPhones.
                        target.put(part.getElementName(), number);
                    }
                }
            } else if (child.getChildren().isEmpty()) {
                // Any element with children that has not been matched above is dropped.
                vcard.fields.put(name, child.getText());
            }
        }
        return vcard;
    }

    /**
     * Asks for the owner's own vCard; the answer goes to the client's queryCompleted together
     * with the payload, the request that needs it (null at login).
     */
    public void sendTo(final XmppServiceBridge bridge, final RequestBase payload) {
        setType(Query.Type.GET);
        // The owner's own vCard is asked for without a to address, but the result is reported
        // against bridge.getJid().
        setTo(null);
        request(bridge, bridge.getJid(), payload);
    }

    /**
     * Asks for the vCard of jid; the answer goes to the client's queryCompleted.
     */
    public void requestVCard(final XmppServiceBridge bridge, final String jid) {
        setType(Query.Type.GET);
        setTo(jid);
        request(bridge, jid, null);
    }

    private void request(final XmppServiceBridge bridge, final String jid, final RequestBase payload) {
        // The queue and its listener exist before the packet is sent, so the answer, which carries
        // the same packet id, cannot arrive before anything is waiting for it.
        bridge.createPacketQueue(new PacketIdFilter(getPacketId())).setListener(
                new XmppPacketDispatcher(bridge.getService(), new QueryResult(this, 1, jid, payload)));
        bridge.sendPacket(this);
    }

    /**
     * Stores this vCard as the owner's.
     */
    public void sendTo(final XmppServiceBridge bridge) {
        // A SET is the only type for which getChildXml writes the card's contents.
        setType(Query.Type.SET);
        setTo(null);
        bridge.sendPacket(this);
    }

    /**
     * Takes over all details of the other vCard (used with the answer to a request).
     */
    public void copyFrom(final VCard other) {
        // Each map is cleared first, so the result replaces the details rather than merging them.
        // jid is not copied, and the photo array is shared, not copied.
        fields.clear();
        fields.putAll(other.fields);
        homeAddress.clear();
        homeAddress.putAll(other.homeAddress);
        workAddress.clear();
        workAddress.putAll(other.workAddress);
        homePhones.clear();
        homePhones.putAll(other.homePhones);
        workPhones.clear();
        workPhones.putAll(other.workPhones);
        email = other.email;
        email2 = other.email2;
        photo = other.photo;
    }

    /**
     * Sets the address the vCard belongs to.
     */
    public void setName(final String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(final byte[] photo) {
        this.photo = photo;
    }

    /**
     * key is the element name; the name parts (GIVEN, FAMILY ...) and ORGNAME are found here too.
     */
    public String getField(final String key) {
        return fields.get(key);
    }

    public void setField(final String key, final String value) {
        fields.put(key, value);
    }

    public String getNickname() {
        return fields.get("NICKNAME");
    }

    public void setNickname(final String nickname) {
        fields.put("NICKNAME", nickname);
    }

    public String getFirstName() {
        return fields.get("GIVEN");
    }

    public void setFirstName(final String name) {
        fields.put("GIVEN", name);
    }

    public String getLastName() {
        return fields.get("FAMILY");
    }

    public void setLastName(final String name) {
        fields.put("FAMILY", name);
    }

    public String getMiddleName() {
        return fields.get("MIDDLE");
    }

    public void setMiddleName(final String name) {
        fields.put("MIDDLE", name);
    }

    public String getCompany() {
        return fields.get("ORGNAME");
    }

    public void setCompany(final String company) {
        fields.put("ORGNAME", company);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(final String email2) {
        this.email2 = email2;
    }

    public String getHomeField(final String key) {
        return homeAddress.get(key);
    }

    public void setHomeField(final String key, final String value) {
        homeAddress.put(key, value);
    }

    public String getWorkField(final String key) {
        return workAddress.get(key);
    }

    public void setWorkField(final String key, final String value) {
        workAddress.put(key, value);
    }

    public String getHomePhone(final String type) {
        return homePhones.get(type);
    }

    public void setHomePhone(final String type, final String number) {
        homePhones.put(type, number);
    }

    public String getWorkPhone(final String type) {
        return workPhones.get(type);
    }

    public void setWorkPhone(final String type, final String number) {
        workPhones.put(type, number);
    }

    @Override
    public String getChildXml() {
        Extension card = new Extension("vCard", NAMESPACE);
        // Anything other than SET writes only the empty vCard element, which is what a request
        // needs.
        if (getType() != Query.Type.SET) {
            return card.toXml();
        }
        Extension n = new Extension("N", null);
        // Fields are written in insertion order. Name parts are collected into one N element,
        // which is added after the plain fields and only if at least one part is set.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String key = field.getKey();
            // A null value is skipped, so setField(key, null) keeps the key in the map but leaves
            // it out of the output.
            if (field.getValue() == null) {
                continue;
            }
            if (key.equals("GIVEN") || key.equals("FAMILY") || key.equals("MIDDLE")
                    || key.equals("PREFIX") || key.equals("SUFFIX")) {
                n.addTextChild(key, field.getValue());
            } else if (key.equals("ORGNAME")) {
                // ORGNAME is wrapped in ORG, the shape from reads it back from.
                card.addChild(new Extension("ORG", null)).addTextChild("ORGNAME", field.getValue());
            } else {
                card.addTextChild(key, field.getValue());
            }
        }
        if (!n.getChildren().isEmpty()) {
            card.addChild(n);
        }
        for (String mail : new String[] {email, email2}) {
            if (mail != null) {
                // Each e-mail is written with an INTERNET marker and its address in USERID, where
                // from looks for it.
                Extension e = card.addChild(new Extension("EMAIL", null));
                e.addChild(new Extension("INTERNET", null));
                e.addTextChild("USERID", mail);
            }
        }
        // Written in the order home ADR, work ADR, home TEL, work TEL.
        addParts(card, "ADR", "HOME", homeAddress, false);
        addParts(card, "ADR", "WORK", workAddress, false);
        addParts(card, "TEL", "HOME", homePhones, true);
        addParts(card, "TEL", "WORK", workPhones, true);
        if (photo != null) {
            // The plain encoder writes base64 without line breaks, which the MIME decoder in from
            // also reads.
            card.addChild(new Extension("PHOTO", null)).addTextChild("BINVAL", Base64.getEncoder().encodeToString(photo));
        }
        return card.toXml();
    }

    /**
     * An address element, or one phone element per type, with its HOME or WORK marker.
     */
    private static void addParts(final Extension card, final String name, final String place,
            final Map<String, String> parts, final boolean phone) {
        // Phones produce one TEL per type. Example: homePhones {VOICE=1, FAX=2} gives two TEL
        // elements, each with HOME, its type marker and a NUMBER.
        if (phone) {
            for (Map.Entry<String, String> tel : parts.entrySet()) {
                if (tel.getValue() != null) {
                    Extension e = card.addChild(new Extension(name, null));
                    e.addChild(new Extension(place, null));
                    e.addChild(new Extension(tel.getKey(), null));
                    e.addTextChild("NUMBER", tel.getValue());
                }
            }
        } else if (!parts.isEmpty()) {
            Extension e = card.addChild(new Extension(name, null));
            e.addChild(new Extension(place, null));
            for (Map.Entry<String, String> part : parts.entrySet()) {
                if (part.getValue() != null) {
                    e.addTextChild(part.getKey(), part.getValue());
                }
            }
        }
    }
}
