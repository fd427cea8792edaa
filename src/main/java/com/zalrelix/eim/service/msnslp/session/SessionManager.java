/*
 * Keeps the active display picture sessions and a table of endpoints by address. Sessions are
 * added, found and removed by their current sequence number under the manager's lock. Endpoints
 * are registered per address and refreshed on each lookup. A background task started in the
 * constructor drops stale endpoints, and close cancels that task and empties the table. lookup
 * falls back to the default endpoint for unknown addresses.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.service.msn.SessionEndpoint;
import com.zalrelix.eim.util.executor.UidScheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SessionManager {

    /**
     * Names the scheduled cleanup so that close can cancel it. Because it is static, every manager
     * shares this name.
     */
    private static final NameBase cleanupExecutor = new NameBase("Object Remove Task");
    private List sessionList;
    private Hashtable endpoints;
    private SessionEndpoint defaultEndpoint = null;

    public SessionManager() {
        sessionList = new ArrayList();
        endpoints = new Hashtable();
        // The first run comes after 600 seconds, and each later run 600 seconds after the previous
        // one ends.
        UidScheduler.scheduleWithFixedDelay(cleanupExecutor, new CleanupTask(), 600L,
                600L, TimeUnit.SECONDS);
    }

    public void close() {
        UidScheduler.cancelSchedule(cleanupExecutor, true);
        endpoints.clear();
    }

    public synchronized void addSession(DisplayPictureSession session) {
        sessionList.add(session);
    }

    /**
     * Linear search that returns the first session whose current number matches, or null.
     */
    public synchronized DisplayPictureSession findSession(int sequenceNumber) {
        for (Iterator it = sessionList.iterator(); it.hasNext();) {
            DisplayPictureSession s = (DisplayPictureSession) it.next();
            if (s.getSequenceNumber() == sequenceNumber) {
                return s;
            }
        }
        return null;
    }

    public synchronized boolean removeSession(int sequenceNumber) {
        DisplayPictureSession session = findSession(sequenceNumber);
        // When nothing matches, this passes null to remove, which returns false while the list
        // holds no null entry.
        return sessionList.remove(session);
    }

    public int getSessionCount() {
        return sessionList.size();
    }

    public void register(String address, SessionEndpoint endpoint) {
        Endpoint e = new Endpoint(endpoint);
        endpoints.put(address, e);
    }

    public SessionEndpoint lookup(String address) {
        Endpoint e = (Endpoint) endpoints.get(address);
        if (e != null) {
            // A hit refreshes lastUsed, so an endpoint in steady use survives the cleanup.
            return e.touch();
        } else {
            return getDefaultEndpoint();
        }
    }

    public SessionEndpoint getDefaultEndpoint() {
        return defaultEndpoint;
    }

    public void setDefaultEndpoint(SessionEndpoint i) {
        defaultEndpoint = i;
    }

    class Endpoint {

        private SessionEndpoint endpoint;
        /**
         * Milliseconds since the epoch at the last register or lookup.
         */
        private long lastUsed;

        public Endpoint(SessionEndpoint endpoint) {
            this.endpoint = endpoint;
            lastUsed = Calendar.getInstance().getTimeInMillis();
        }

        public long getLastUsed() {
            return lastUsed;
        }

        public SessionEndpoint touch() {
            lastUsed = Calendar.getInstance().getTimeInMillis();
            return endpoint;
        }
    }

    // drops endpoints that were not used for twenty minutes
    private class CleanupTask implements Runnable {

        public void run() {
            try {
                long now = Calendar.getInstance().getTimeInMillis();
                // Locks the Hashtable itself, the same monitor its own methods use, so puts and
                // gets wait while entries are scanned and removed through the iterator.
                synchronized (endpoints) {
                for (Iterator it = endpoints.entrySet().iterator(); it.hasNext();) {
                    Endpoint e = (Endpoint) ((Map.Entry) it.next()).getValue();
                    // With a ten-minute period between runs, an idle endpoint can survive nearly
                    // thirty minutes before a run finds it past the limit.
                    if (e != null && now - e.getLastUsed() > 1200000L) {
                        it.remove();
                    }

                }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }
    }
}
