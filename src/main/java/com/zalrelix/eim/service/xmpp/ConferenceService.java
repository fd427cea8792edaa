/*
 * Builds conference and group identifiers for an XMPP session and decides which multi-user chat
 * service host is appended to room ids. Discovered services go into a priority queue, and after
 * each addition the queue head becomes the current service name. createRandomConferenceId appends
 * "@" and that service name, or "conference." plus the domain when no service is known. Group
 * names are turned into NoGroup instances.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.IdentityFactory;
import com.zalrelix.eim.model.conference.ConferenceId;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

final class ConferenceService extends IdentityFactory {


    /**
     * Wraps a discovered service name so the queue's comparator can rank entries.
     */
    private static class ServiceEntry {
        private final String name;

        private ServiceEntry(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private String serviceName;
    private String domain;

    // Non-IRC services sort first, then by name
    private final Queue services;

    ConferenceService() {
        // The capacity of 2 is only a starting size and the queue grows as needed; peek returns
        // the entry the comparator ranks lowest.
        services = new PriorityQueue(2, new Comparator(){


            // A name containing "IRC" or "irc" gets priority 1, and any other name gets 0. For
            // example, "irc-gw" against "chat" gives 1 against 0, so the result is 1 and "irc-gw"
            // sorts after "chat". Equal priorities fall back to String.compareTo, which is
            // case-sensitive.
            int compareServiceEntries(ServiceEntry e1, ServiceEntry e2) {
                int  e1Priority = e1.getName().contains("IRC") || e1.getName().contains("irc") ? 1: 0;
                int  e2Priority = e2.getName().contains("IRC") || e2.getName().contains("irc") ? 1: 0;
                if(e1Priority == e2Priority) {
                   return e1.getName().compareTo(e2.getName());
                } else {
                   if(e1Priority != 0) {
                      return 1;
                   } else {
                      return -1;
                   }
                }
            }
            // The raw Comparator receives Objects, so the casts throw ClassCastException if
            // anything other than a ServiceEntry is offered to the queue.
            public int compare(Object o1, Object o2) {
                return compareServiceEntries((ServiceEntry)o1, (ServiceEntry)o2);
            }
        });
        serviceName = null;
        domain = null;
    }

    /**
     * Only the first call takes effect, and later calls are ignored.
     */
    void setDomain(String domain) {
        if (this.domain == null)
            this.domain = domain;
    }

    /**
     * Each offer can change the head, so serviceName is re-read from peek every time. This
     * overwrites any earlier value, including one set by setServiceName. For example, adding
     * "irc-gw" and then "chat" leaves serviceName as "chat".
     */
    void addService(String serviceName) {
        services.offer(new ServiceEntry(serviceName));
        this.serviceName = ((ServiceEntry)services.peek()).getName();
    }

    /**
     * Throws once a name is present, including a name chosen by addService, so this must run
     * before any service is added.
     */
    void setServiceName(String serviceName) {
        if (this.serviceName == null) {
            this.serviceName = serviceName;
        } else {
            throw new IllegalStateException("The conference service name is already set: " + serviceName);
        }
    }

    @Override
    public ConferenceId createConferenceId(String id) {
        return super.createConferenceId(id);
    }

    @Override
    public ConferenceId createRandomConferenceId() {
        ConferenceId id = super.createRandomConferenceId();
        String sName;

        if (serviceName == null) {
            sName = "conference." + domain;
        } else {
            sName = serviceName;
        }

        return new ConferenceId(id.getId() + "@" + sName);
    }

    @Override
    public Group createGroupName(String name) {
        validateString(name, 3);
        return new NoGroup(name);
    }

    @Override
    public Group getDefaultGroupName() {
        return NoGroup.INSTANCE;
    }

}
