/*
 * Decodes CONFLOGON and CONFLOGOFF packets into a read-only event saying who joined or left which
 * conference. The static parse walks the pairs once: key 1 gives the recipient, key 57 the
 * conference id, and key 56 or 53 the participant, but only when that key matches the packet's
 * action. After the loop it requires a conference id and a participant. It then picks
 * ConferenceLogin or ConferenceLogout from the action. The ParsedPacket constructor calls accepts,
 * which admits only these two actions.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;

/**
 * Conference participant login or logout notification.
 */
public class ConferenceStatePacket extends ParsedPacket implements RecipientHolder {

    /**
     * Taken from key 1 and never checked by parse, so it may be null.
     */
    private final YimUserUid recipient;
    private final YimUserUid user;
    private final ConferenceId conferenceId;

    private ConferenceStatePacket(EventType eventType, IncomingPacket packet,
            YimUserUid recipient, ConferenceId conferenceId, YimUserUid user) {
        
        super(eventType, packet);
        this.recipient = recipient;
        this.conferenceId = conferenceId;
        this.user = user;
    }

    /**
     * Runs from the ParsedPacket constructor before this class's fields are set, so it depends
     * only on its argument.
     */
    @Override
    boolean accepts(ServiceCode action) {
        return ServiceCode.CONFLOGON == action || 
                ServiceCode.CONFLOGOFF == action ;
    }
    
    public YimUserUid getRecipient() {
        return recipient;
    }
    
    public YimUserUid getUser() {
        return user;
    }
    
    public ConferenceId getConferenceId() {
        return conferenceId;
    }

    @Override
    public String toString() {
        return super.toString() + 
               "\nrecipient=" + recipient + 
               ", user=" + user + 
               ", uid=" + conferenceId;
    }

    /**
     * Parses CONFLOGON and CONFLOGOFF packets.
     */
    static final ParsedPacket parse(IncomingPacket incomingPacket, 
                                    YimUidFactory facory) throws ProtocolException2 {
        
        Enumeration<Packet.Pair> i = incomingPacket.getPairs();
        
        YimUserUid from = null;
        ConferenceId uid = null;
        // No pair in this loop changes it, so the participant is always built with the factory's
        // minimum value.
        int protocol = facory.getMinAttempt();
        YimUserUid user = null;
        
        while (i.hasMoreElements()) {
            Packet.Pair pair = i.nextElement();
            switch (pair.getKey()) {
            case 1:
                // The earlier value is passed along, so a repeated key 1 goes through the factory
                // with the previous uid in hand.
                from = facory.tryCreateUid(pair.getValue(), from);
                continue;
                
            case 57:
                uid = facory.createConferenceId(pair.getValue());
                continue;
                
                /*logout*/
            case 56:
                // Key 56 counts only on a logoff packet; on any other action it is logged and
                // ignored, which leaves the participant unset unless key 53 supplies it on a
                // logon.
                if (incomingPacket.getAction() == ServiceCode.CONFLOGOFF) {
                    user = facory.createUidWithProtocol(pair.getValue(), protocol);
                }
                else {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Unexpected logout key " + incomingPacket);
                }
                continue;
                
                /*login*/
            case 53:
                if (incomingPacket.getAction() == ServiceCode.CONFLOGON) {
                    user = facory.createUidWithProtocol(pair.getValue(), protocol);
                }
                else {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Unexpected logint key " + incomingPacket);
                }
                continue;
                
            // Unknown keys fall out of the switch and the loop moves on; they are logged only when
            // the unused-pair tag is on.
            default:
                if (logUnusedEnabled) {
                    logUnused(incomingPacket.getAction(), pair);    
                }
                
            }//swicth
        }//while
        
        // The recipient is not required, unlike the conference id and the participant.
        if (null == uid) {
            throw new ProtocolException2("No conference's uid defined: " + 
                                         incomingPacket);
        }
        
        // For any action other than the two conference ones, both participant keys are ignored, so
        // parsing ends here with ProtocolException2.
        if (null == user) {
            throw new ProtocolException2("No participant defined: " + 
                                         incomingPacket);
        }
        
        final EventType event;
        switch (incomingPacket.getAction()) {
            case CONFLOGON:
                event = EventType.ConferenceLogin;
                break;
                
            case CONFLOGOFF:
                event = EventType.ConferenceLogout;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid action " + incomingPacket.getAction());
        }
        
        return new ConferenceStatePacket(event, incomingPacket, from, uid, user);
    }
    
}
