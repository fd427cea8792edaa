/*
 * Turns an XMPP domain into the host name a client connects to. resolve returns loopback names and
 * address literals unchanged. For any other domain it asks DNS, through the JNDI DNS provider, for
 * the domain's _xmpp-client._tcp SRV record and takes the target with the lowest priority. A
 * failed lookup, a malformed priority or no usable record all fall back to the domain, and the
 * result comes back wrapped in ResolvedHost.
 */
package com.zalrelix.eim.service.xmpp.connection.dns;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds the host serving an XMPP domain from its _xmpp-client._tcp SRV record; without one the
 * domain itself is the host.
 */
public final class HostResolver {

    private HostResolver() {
    }

    public static ResolvedHost resolve(final String domain) {
        if (isLocal(domain)) {
            return new ResolvedHost(domain);
        }
        String best = null;
        // SRV priorities are 16-bit numbers, so this start value lets the first record with four
        // parts always become the candidate.
        int bestPriority = Integer.MAX_VALUE;
        DirContext context = null;
        try {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            context = new InitialDirContext(env);
            Attribute srv = context.getAttributes("_xmpp-client._tcp." + domain, new String[] {"SRV"}).get("SRV");
            if (srv != null) {
                // Each value is "priority weight port target."; the lowest priority wins.
                NamingEnumeration<?> records = srv.getAll();
                while (records.hasMore()) {
                    String[] parts = records.next().toString().split(" ");
                    int priority = Integer.parseInt(parts[0]);
                    // The priority is parsed before the length check, so a non-numeric first token
                    // ends the loop through the NumberFormatException branch. On equal priorities
                    // the first record seen is kept, and weights are ignored. Example: "10 5 5222
                    // a.example." and "5 0 5222 b.example." yield b.example.
                    if (parts.length == 4 && priority < bestPriority) {
                        bestPriority = priority;
                        best = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
                    }
                }
            }
        } catch (NamingException e) {
            // Drops any target already picked, so the domain itself is used.
            best = null;
        } catch (NumberFormatException e) {
            best = null;
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    // nothing more to release
                }
            }
        }
        return new ResolvedHost(best != null ? best : domain);
    }

    /**
     * Loopback names and address literals have no SRV record to look up.
     */
    private static boolean isLocal(final String host) {
        // A colon marks an IPv6 literal, and digits with dots mark an IPv4 literal such as
        // 127.0.0.1.
        return host.equalsIgnoreCase("localhost") || host.indexOf(':') >= 0
                || host.matches("[0-9.]+");
    }

    public static class ResolvedHost {

        private final String host;

        ResolvedHost(final String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }
}
