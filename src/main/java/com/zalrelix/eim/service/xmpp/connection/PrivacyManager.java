/*
 * Sends privacy-list IQ requests for the session's own account and reacts to each reply. Each
 * public method builds an IqPacket, tags a PrivacyRequest with a kind and list name, and calls
 * sendWithHandler (IQ get) or sendWithResult (IQ set). Those methods attach a ResponseHandler to a
 * PacketQueue filtered on the packet id before sending. The handler switches on the kind to update
 * privacy mode, deny and permit lists, roster events or session readiness, so the kind, not the
 * method name, decides what a reply does.
 */
package com.zalrelix.eim.service.xmpp.connection;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.event.GroupUserEvent;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.connection.filter.AndFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.ElementFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketIdFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.IqTypeFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.IqPacket;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;
import com.zalrelix.eim.service.xmpp.handler.PacketProcessor;
import com.zalrelix.eim.service.xmpp.privacy.packet.PrivacyRequest;
import com.zalrelix.eim.service.xmpp.privacy.packet.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that helps to perform some common operations on privacy lists
 * like creating new lists or updating existing ones.
 * 
 */
public class PrivacyManager {

    /**
     * Matches IQ get packets that carry a query element in the jabber:iq:privacy namespace; both
     * conditions must hold.
     */
    PacketFilter privacyQuery = new AndFilter( new IqTypeFilter( Query.Type.GET ), 
            new ElementFilter( "query", "jabber:iq:privacy" ) );

    private XmppClient connection;

    /**
     * Constructs a new instance using the supplied connection to be used when
     * obtaining lists.
     * 
     * @param connection
     */
    public PrivacyManager(final XmppClient connection) {
        this.connection = connection;
    }

    private String getLocalJid() {
        // Every request is addressed to this value, the session's own username.
        return connection.getSession().getUsername();
    }

    /**
     * Sends the packet as an IQ get. The reply queue, filtered on this packet id, is registered
     * before sending, so a fast reply still finds its listener. The result must be a
     * PrivacyRequest, or the cast throws ClassCastException.
     */
    private void sendWithHandler(IqPacket packet, Result result) {
        packet.setType( Query.Type.GET );
        packet.setTo( getLocalJid() );

        PacketIdFilter filter = new PacketIdFilter( packet.getPacketId() );
        connection.getSession().createPacketQueue(filter)
                .setListener(new ResponseHandler((PrivacyRequest) result));
        connection.getSession().sendPacket(packet);
    }

    /**
     * Like sendWithHandler, but sends the packet as an IQ set.
     */
    private void sendWithResult(IqPacket packet, Result request) {
        packet.setType( Query.Type.SET );
        packet.setTo( getLocalJid() );
        PacketIdFilter filter = new PacketIdFilter( packet.getPacketId() );
        connection.getSession().createPacketQueue(filter).setListener(new ResponseHandler((PrivacyRequest)request));
        connection.getSession().sendPacket(packet);
    }
    
    /**
     * Sends the named list with no items.
     */
    public void deleteList(final String name) throws XmppException {
        // Sends an IQ set naming the list with an empty item list. The tag TYPE_LIST_ITEMS means a
        // successful reply is turned into a group and passed to handleRosterEvent with no
        // extension set, so the event argument is null.
        IqPacket request = new IqPacket();
        List list = new ArrayList();
        request.setList( name, list );
        sendWithResult(request, new PrivacyRequest(PrivacyRequest.TYPE_LIST_ITEMS, name));
    }

    /**
     * Asks for the named list (an IQ get naming it without items); the reply is
     * reported together with the given group event.
     * 
     * @param name
     * @param group
     */
    public void createList(final String name, final GroupUserEvent group) throws XmppException {
        IqPacket packet = new IqPacket();
        List items = new ArrayList(); // empty list
        packet.setList( name, items );
        // The group event travels as the request extension and is handed to handleRosterEvent
        // together with the reply.
        PrivacyRequest req = new PrivacyRequest(PrivacyRequest.TYPE_LIST_ITEMS, name);
        req.setExtension(group);
        // On a successful reply, a group is built from the reply's items only for the deny-some
        // and permit-some list names; for any other name handleRosterEvent receives a null group.
        sendWithHandler(packet, req);
    }

    /**
     * Asks for the list named by the given request (an IQ get naming it without
     * items) and handles the reply according to that request.
     * 
     * @param request
     */
    public void sendRequest(Result request) {
		IqPacket packet = new IqPacket();
		List items = new ArrayList(); // empty list
		// The cast runs before any packet is sent, so a Result that is not a PrivacyRequest throws
		// ClassCastException here and nothing goes out.
		packet.setList(((PrivacyRequest)request).getName(), items);
		sendWithHandler(packet, request);
	}

    /**
     * Request to set the default list.
     * 
     * @param name
     * @throws XmppException
     */
    public void setDefaultList(final String name) throws XmppException {
        IqPacket packet = new IqPacket();
        packet.setDefaultList(name);
        // TYPE_LIST_ALL requires a name: a null name makes the PrivacyRequest constructor throw
        // IllegalArgumentException before the packet is sent. On success the reply calls
        // connection.setPrivacyMode with this name.
        sendWithResult(packet,new PrivacyRequest(PrivacyRequest.TYPE_LIST_ALL, name));
    }

    /**
     * Sets the default list to none.
     * 
     * @throws XmppException
     */
    public void setNoneList() throws XmppException {
        IqPacket packet = new IqPacket();
        packet.setNone(true);
        // TYPE_LIST_NAMES accepts a null name, and the handler ignores its successful reply; only
        // an error reply is logged.
        sendWithResult(packet,new PrivacyRequest(PrivacyRequest.TYPE_LIST_NAMES, null));
    }

    /**
     * Sets the active list.
     * 
     * @param name
     * @throws XmppException
     */
    public void setActiveList(final String name) throws XmppException {
        IqPacket packet = new IqPacket();
        packet.setActiveList(name);
        // TYPE_CREATE rejects a null name in the PrivacyRequest constructor, so
        // setActiveList(null) throws before sending; a successful reply triggers no further
        // action.
        sendWithResult(packet,new PrivacyRequest(PrivacyRequest.TYPE_CREATE, name));
    }

    /**
     * Sets the active list to none.
     * 
     * @throws XmppException
     */
    public void setNoActiveList() throws XmppException {
        IqPacket packet = new IqPacket();
        packet.setNoActive(true);
        // TYPE_ACTIVATE accepts the null name; a successful reply does nothing beyond scheduling
        // the queue.
        sendWithResult(packet,new PrivacyRequest(PrivacyRequest.TYPE_ACTIVATE, null));
    }
    
    /**
     * Builds and saves list on remote.
     * 
     * @param listName
     * @param list
     */
    public void saveList(final String listName, final List list) {
        // replace is true and jid null, so the request takes the TYPE_SET_DEFAULT branch: a
        // successful reply logs the creation and calls onSessionReady.
        saveListItems(listName,list,true,null);
    }
    
    public void saveListItems(final String listName, final List items, final boolean replace, final  ContactEntry jid) {
        IqPacket packet = new IqPacket();
        packet.setList(listName, items);
        PrivacyRequest req = null;
        // The jid decides the kind: with a jid and replace true, the reply adds the contact to the
        // deny or permit list (TYPE_ADD_ITEM); with a jid and replace false it removes the contact
        // from that group (TYPE_REPLACE); without a jid, replace is ignored, so
        // saveListItems(name, items, false, null) still gives TYPE_SET_DEFAULT.
        if(replace && jid != null) {
            req = new PrivacyRequest(PrivacyRequest.TYPE_ADD_ITEM, listName);
            req.setJid(jid);
        } else if(jid != null) {
            req = new PrivacyRequest(PrivacyRequest.TYPE_REPLACE, listName);
            req.setJid(jid);
        } else {
            req = new PrivacyRequest(PrivacyRequest.TYPE_SET_DEFAULT, listName);
        }
        req.setItems(items);
        sendWithResult(packet, req);
    }
    
    public void loadList(String name) throws XmppException {
        IqPacket payload = new IqPacket();
        List items = new ArrayList();
        payload.setList(name,items);
        // Sent as an IQ get and tagged TYPE_REMOVE_ITEM. A successful reply fills the deny or
        // permit list for the two Some names and then calls onSessionReady for any name; an error
        // reply makes the client create the matching known list.
        sendWithHandler(payload,new PrivacyRequest(PrivacyRequest.TYPE_REMOVE_ITEM, name));
    }

    /**
     * One handler is created per request, so its request is the only context it has for
     * interpreting the reply.
     */
    private class ResponseHandler implements PacketProcessor {

        private PrivacyRequest request;

        public ResponseHandler(PrivacyRequest request) {
            this.request = request;
        }
        
        @Override
        public void processPacket(Packet packet, PacketQueue queue) {
            
            // Scheduling comes first and happens for success and error replies alike; the queue's
            // flag makes only the first call reach the dispatcher.
            queue.schedule();
            IqPacket iq = null;
            if(packet instanceof IqPacket) {
                iq = (IqPacket)packet;
            }
            
            int kind = request.getKind();
            
            // A reply with no error element counts as success; the kind chosen when the request
            // was built selects the reaction.
            if(packet.getError() == null) {
                switch (kind) {
                    case PrivacyRequest.TYPE_CREATE:
                    case PrivacyRequest.TYPE_LIST_NAMES:
                    case PrivacyRequest.TYPE_ACTIVATE:
                        break;
                        
                    case PrivacyRequest.TYPE_SET:
                        if(iq.getPrivacyList() != null) {
                            connection.getStanzaHandler().setPrivacyMode(iq.getPrivacyList());
                        }
                        break;
                        
                    case PrivacyRequest.TYPE_SET_DEFAULT:
                        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.XMPP_PACKET,"Created privacy list "+request.getName());
                        connection.getStanzaHandler().onSessionReady();
                        break;
                        
                    case PrivacyRequest.TYPE_REPLACE:
                        // Only the deny-some and permit-some list names change local groups; any
                        // other name is ignored here, as in the other name checks below.
                        if(request.getName().equals("Qnext Deny Some")) {
                            connection.getStanzaHandler().removeContactFromGroup(UidList.DENY, request.getJid(),null);
                        } else if(request.getName().equals("Qnext Permit Some")) {
                            connection.getStanzaHandler().removeContactFromGroup(UidList.PERMIT, request.getJid(),null);
                        }
                        break;
                        
                    case PrivacyRequest.TYPE_ADD_ITEM:
                        if(request.getName().equals("Qnext Deny Some")) {
                            connection.getStanzaHandler().addContactToList(UidList.DENY, request.getJid(),null);
                        } else if(request.getName().equals("Qnext Permit Some")) {
                            connection.getStanzaHandler().addContactToList(UidList.PERMIT, request.getJid(),null);
                        }
                        break;
                        
                    case PrivacyRequest.TYPE_REMOVE_ITEM:
                        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.XMPP_CL, " got list: "+request.getName()+"\n"+packet.toXml());
                        if(request.getName().equals("Qnext Deny Some")) {
                            connection.fillDenyList((IqPacket)packet);
                        } else if(request.getName().equals("Qnext Permit Some")) {
                            connection.fillPermitList((IqPacket)packet);
                        }
                        // Runs after the name check, so the session is reported ready whatever
                        // list was loaded.
                        connection.getStanzaHandler().onSessionReady();
                        break;
                        
                    case PrivacyRequest.TYPE_LIST_ITEMS:
                        NamedGroup group = null;
                        if(request.getName().equals("Qnext Deny Some")) {
                            group = new NamedGroup(false,false,request.getName(),iq.getListItems("Qnext Deny Some"));
                        } else if(request.getName().equals("Qnext Permit Some")) {
                            group = new NamedGroup(false,false,request.getName(),iq.getListItems("Qnext Permit Some"));
                        }
                        // The extension is the group event attached by createList; for requests
                        // built without one it is null.
                        connection.getStanzaHandler().handleRosterEvent(request.getExtension(), group);
                        break;
                        
                    case PrivacyRequest.TYPE_LIST_ALL:
                        connection.setPrivacyMode(request.getName());
                        break;

                    default:
                        // Any other kind, such as TYPE_NONE, TYPE_GET or TYPE_DELETE, ends in this
                        // exception, which propagates to the caller of processPacket.
                        throw new IllegalArgumentException("Are YOU KIDDING?!");
                }
            } else {
                // On an error reply only a TYPE_REMOVE_ITEM request, as sent by loadList, reacts:
                // the list is created, chosen among the four known names; any other name creates
                // nothing.
                if(kind == PrivacyRequest.TYPE_REMOVE_ITEM) {
                    if(request.getName().equals("Qnext Deny All")) {
                        connection.createDenyAllList();
                    } else if(request.getName().equals("Qnext Deny Some")) {
                        connection.createDenySomeList();
                    } else if(request.getName().equals("Qnext Permit All")) {
                        connection.createPermitAllList();
                    } else if(request.getName().equals("Qnext Permit Some")) {
                        connection.createPermitSomeList();
                    }
                }
                // Every error reply is logged as a warning with its full XML, including after a
                // list is created above.
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.XMPP_PACKET, packet.toXml());
            }
        }
    }

}
