/*
 * Turns three incoming services, Y7_AUTHORIZATION, NEWCONTACT and REJECTCONTACT, into one
 * contact-authorization event: a request, an accept or a decline. parse dispatches on the action
 * to a per-service parser. Each parser walks the pairs and collects raw strings, then chooses the
 * event type from the presence state, the result code or the service itself. The private
 * constructor turns the sender and recipient strings into uids through the factory. The sender is
 * built with the protocol from key 241, or the factory's minimum when that key is absent. The text
 * passes through checkUtf, which only logs when the text is flagged as not UTF-8.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;
import java.util.Enumeration;

/**
 * Contact authorization packet. 
 */
public final class ContactAuthPacket extends ParsedPacket implements RecipientHolder {
    
    /*authorization action values*/
    private final static int CONTACT_AUTH_REJECT = 2;
    /**
     * Result codes read from key 13 when an authorization packet arrives in BRB state; any other
     * code is rejected.
     */
    private final static int CONTACT_AUTH_ACCEPT = 1;
    
    /*pair keys*/
    private final static int USER = 1;
    /**
     * The services use different keys for the same party. In REJECTCONTACT, key 1 is the sender.
     * In NEWCONTACT, key 1 is the recipient and key 3 the sender. In Y7_AUTHORIZATION, key 4 is
     * the sender and key 5 the recipient.
     */
    private final static int SENDER = 3;
    private final static int AUTH_SENDER = 4;
    private final static int RECIPIENT = 5;
    
    private final static int RESULT_CODE = 13;
    private final static int TEXT = 14;
    private final static int TIMESTAMP = 15;
    private final static int UTF8 = 97;
    private final static int FIRST_NAME = 216;
    
    /**
     * When present, replaces the factory minimum as the protocol used to build the sender uid.
     */
    private final static int PROTOCOL = 241;
    private final static int LAST_NAME = 254;
    
    private final YimUserUid sender;
    /**
     * Null from the reject parser. In the other parsers it is whatever tryCreateUid returns for
     * the raw value with a null fallback.
     */
    private final YimUserUid recipient;
    private final String text;
    /**
     * Set only by the new-contact parser; the other services pass null.
     */
    private final Date timestamp;
    /**
     * First and last name are filled only by the authorization parser.
     */
    private final String firstName;
    private final String lastName;
    
    /**
     * Uid creation happens here rather than in the parsers, so a factory failure surfaces as the
     * constructor's ProtocolException2.
     */
    private ContactAuthPacket(EventType eventType, IncomingPacket packet, 
                              YimUidFactory facory, String sender, int protocol, 
                              String recipient, String first, String last, 
                              String text, Date time) throws ProtocolException2 {
        super(eventType, packet);
        this.sender = facory.createUidWithProtocol(sender, protocol);
        this.recipient = facory.tryCreateUid(recipient, null);
        this.text = text;
        this.timestamp = time;
        this.firstName = first;
        this.lastName = last;
    }

    /**
     * Must list exactly the actions parse dispatches on; the ParsedPacket constructor throws
     * IllegalArgumentException for any action this rejects.
     */
    @Override
    boolean accepts(ServiceCode action) {
        switch (action) {
            case Y7_AUTHORIZATION:
            case NEWCONTACT:
            case REJECTCONTACT:
                return true;
    
            default:
                return false;
        }
    }
    
    /**
     * An unsupported action is a caller error, so it throws IllegalArgumentException; malformed
     * content in a supported action throws ProtocolException2 from the parsers.
     */
    static final ContactAuthPacket parse(IncomingPacket incomingPacket, YimUidFactory facory) throws ProtocolException2 {
        switch (incomingPacket.getAction()) {
        case Y7_AUTHORIZATION:
            return parseAuthorization(incomingPacket, facory);
            
        case NEWCONTACT:
            return parseNewContact(incomingPacket, facory);
            
        case REJECTCONTACT:
            return parseReject(incomingPacket, facory);
                
        default:
            throw new IllegalArgumentException("Unsupported action: " +
                    incomingPacket.getAction());
        }
    }

    /**
     * Parses a contact reject packet as an authorization decline.
     */
    private static final ContactAuthPacket parseReject(IncomingPacket packet, YimUidFactory facory) throws ProtocolException2 {
        // In this service, key 1 names the party who declined, so it is stored as the sender.
        String sender = null;
        String text = null;
        int protocol = facory.getMinAttempt();
        Enumeration<Packet.Pair> i = packet.getPairs();
        while (i.hasMoreElements()) {
            Packet.Pair pair = i.nextElement();
            switch (pair.getKey()) {
            case USER:
                sender = pair.getValue();
                continue;
                
            case TEXT:
                text = pair.getValue();
                continue;
                
            case PROTOCOL:
                protocol = pair.getIntValueOr(protocol);
                continue;
                
            default:
                if (logUnusedEnabled) {
                    logUnused(packet.getAction(), pair);
                }
            }//switch key
        }//while
        
        // A reject packet always means a decline, regardless of its state. Its text is treated as
        // UTF-8 because this service carries no UTF flag.
        return new ContactAuthPacket(EventType.UserAuthDecline,
                                    packet, facory,
                                    sender, protocol, 
                                    null, null, null, 
                                    checkUtf(text, true), 
                                    null);
    }
    
    /**
     * Parses a new contact packet. State NOTATHOME means accept,
     * ONVACATION means decline.
     */
    private static final ContactAuthPacket parseNewContact(IncomingPacket packet, 
                                                           YimUidFactory facory) throws ProtocolException2 {
        String sender = null;
        String recipient = null;
        String text = null;
        Date time = null;
        int protocol = facory.getMinAttempt();
        
        EventType eventType;
        // The state is checked before any pair is read, so a packet in any state other than
        // NOTATHOME or ONVACATION fails at once.
        switch (packet.getState()) {
        case NOTATHOME:
            eventType = EventType.UserAuthAccept;
            break;
            
        case ONVACATION:
            eventType = EventType.UserAuthDecline;
            break;
            
        default:
            throw new ProtocolException2("Invalid new contact state: " + 
                                                packet);
        }
        
        Enumeration<Packet.Pair> i = packet.getPairs();
        while (i.hasMoreElements()) {
            Packet.Pair pair = i.nextElement();
            switch (pair.getKey()) {
            case USER:
                recipient = pair.getValue();
                continue;
                
            case SENDER:
                sender = pair.getValue();
                continue;
                
            case TEXT:
                text = pair.getValue();
                continue;
                
            case TIMESTAMP:
                // The value is in seconds. For example, 1200 becomes new Date(1200000 ms) and is
                // then shifted to local time. Zero, a negative value, or the 0 fallback gives a
                // null timestamp.
                long sec = pair.getLongValueOr(0L);
                time = 0 < sec ?
                            EIMManagerDate.getInstance().getLocal(new Date(sec * 1000)) :
                            null;
                continue;
                
            case PROTOCOL:
                protocol = pair.getIntValueOr(protocol);
                continue;
                
            default:
                if (logUnusedEnabled) {
                    logUnused(packet.getAction(), pair);
                }
            }//switch key
        }//while
        
        // Names are not carried by this service, so they stay null.
        return new ContactAuthPacket(eventType, packet, facory,
                                     sender, protocol, recipient, 
                                     null, null, checkUtf(text, true), time);
    }
    
    /**
     * Parses an authorization packet. State NOTATHOME is a request,
     * state BRB carries the accept or decline action.
     */
    private static final ContactAuthPacket parseAuthorization(IncomingPacket packet, YimUidFactory facory) throws ProtocolException2 {
        final ServiceCode service = packet.getAction();
        // Guards direct calls, since parse already routes only Y7_AUTHORIZATION here.
        if (ServiceCode.Y7_AUTHORIZATION != service) {
            throw new IllegalArgumentException("Invalid action: " + service);
        }
        
        String sender = null;
        String recipient = null;
        String firstName = null;
        String lastName = null;
        String text = null;
        // Defaults to true, so the text is treated as UTF-8 unless key 97 says otherwise.
        boolean utf8 = true;
        // -1 matches neither result code, so a BRB packet without a usable key 13 fails with
        // ProtocolException2.
        int action = -1;
        int protocol = facory.getMinAttempt();
        
        Enumeration<Packet.Pair> i = packet.getPairs();
        while (i.hasMoreElements()) {
            Packet.Pair pair = i.nextElement();
            switch (pair.getKey()) {
            case AUTH_SENDER:
                sender = pair.getValue();
                continue;
                
            case RECIPIENT:
                recipient = pair.getValue();
                continue;
                
            case FIRST_NAME:
                firstName = pair.getValue();
                continue;
                
            case LAST_NAME:
                lastName = pair.getValue();
                continue;
                
            case TEXT:
                text = pair.getValue();
                continue;
                
            case PROTOCOL:
                protocol = pair.getIntValueOr(protocol);
                continue;
                
            case UTF8:
                utf8 = pair.getBooleanValueOr(true);
                continue;
                
            case RESULT_CODE:
                action = pair.getIntValueOr(action);
                continue;
                
            default:
                if (logUnusedEnabled) {
                    logUnused(service, pair);
                }
            }
        }
        EventType eventType;
        // NOTATHOME is always a request, whatever key 13 holds. BRB maps the result code: for
        // example, key 13 = 2 gives UserAuthDecline and key 13 = 1 gives UserAuthAccept.
        switch (packet.getState()) {
        case NOTATHOME:
            eventType = EventType.UserAuthRequest;
            break;
            
        case BRB:
            switch (action) {
            case CONTACT_AUTH_REJECT:
                eventType = EventType.UserAuthDecline;
                break;
                
            case CONTACT_AUTH_ACCEPT:
                eventType = EventType.UserAuthAccept;
                break;
                
            default:
                throw new ProtocolException2("Invalid authorization action: " + 
                                             action);
            }
            break;

        default:
            throw new ProtocolException2("Unknown autorization packet result: " + 
                                         packet.getState());
        }
        
        return new ContactAuthPacket(eventType, packet, facory,
                                     sender, protocol, recipient, 
                                     firstName, lastName, checkUtf(text, utf8), null);
    }
    
    /*getters*/
    
    public final YimUserUid getSender() {
        return this.sender;
    }
    
    public final YimUserUid getRecipient() {
        return this.recipient;
    }
    
    public final String getText() {
        return this.text;
    }
    
    public final Date getTimestamp() {
        return this.timestamp;
    }
    
    @Override
    public String toString() {
        return super.toString() + 
               "\nsender=" + sender + 
               ", recipient=" + recipient + 
               ", text='" + text + '\'' + 
               ", timestamp=" + timestamp + 
               ", FirstName: " + firstName + ", LastName: " + lastName;
                          
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
