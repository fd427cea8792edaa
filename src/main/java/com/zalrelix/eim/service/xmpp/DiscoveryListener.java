/*
 * Runs two-step XMPP service discovery to find multi-user chat services. sendDiscoveryQuery
 * registers this listener for disco#items and disco#info packets and asks the server for its
 * items. Each items reply triggers one disco#info GET per listed entity. Each info reply with a
 * conference/text identity passes its sender to the session's ConferenceService through
 * addService. The listener is not removed here, so later matching packets are handled as well.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.service.xmpp.connection.PacketListener;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.DiscoInfo;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.DiscoItems;
import com.zalrelix.eim.service.xmpp.connection.filter.OrFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DiscoveryListener implements PacketListener {


    private final XmppClient session;
    /**
     * The latest disco#info reply is kept, whatever its identities.
     */
    private final List discoveredConferences = new ArrayList();

    public DiscoveryListener(XmppClient session) {
        this.session = session;
    }

    /**
     * The two type checks are independent, so a packet is handled by each branch whose type it
     * matches.
     */
    public void onPacket(Packet rev) {
        if (rev instanceof DiscoItems) {
            Iterator tokens = ((DiscoItems)rev).getItems();
            while (tokens.hasNext()) {
                DiscoItems.Item curItem = (DiscoItems.Item)tokens.next();
                DiscoInfo info = new DiscoInfo();
                // Each item is queried separately, addressed to that item's entity id.
                info.setTo(curItem.getEntityId());
                info.setType(Query.Type.GET);
                session.getSession().sendPacket(info);
            }
        }

        if (rev instanceof DiscoInfo) {
            DiscoInfo respInfo = (DiscoInfo)rev;
            // Clearing before adding means the list holds at most one reply.
            discoveredConferences.clear();
            discoveredConferences.add(respInfo);
            Iterator idetities = respInfo.getIdentities();
            while(idetities.hasNext()) {
               DiscoInfo.Identity identity = (DiscoInfo.Identity)idetities.next();
               // The factory is cast to ConferenceService, which throws if the session uses
               // another factory. A reply listing several matching identities adds the same sender
               // more than once.
               if(identity.getCategory().equals("conference") && identity.getType().equals("text")) {
                  ((ConferenceService) (session.getFactory())).addService(respInfo.getFrom());
               }
            }
        }
    }

    public void sendDiscoveryQuery() {
        DiscoItems discoItemsRequest = new DiscoItems();
        discoItemsRequest.setType(Query.Type.GET);
        discoItemsRequest.setTo(session.getSession().getServiceName());

        OrFilter discoveryGroup = new OrFilter();
        PacketTypeFilter itemFilter = new PacketTypeFilter(DiscoItems.class);
        PacketTypeFilter infoFilter = new PacketTypeFilter(DiscoInfo.class);

        discoveryGroup.addFilter(itemFilter);
        discoveryGroup.addFilter(infoFilter);

        // The listener is registered before the request is sent, so an immediate reply is still
        // seen.
        session.getSession().addPacketListener(this, discoveryGroup);
        session.getSession().sendPacket(discoItemsRequest);

    }
}
