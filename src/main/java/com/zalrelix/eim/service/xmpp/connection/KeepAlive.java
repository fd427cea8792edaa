package com.zalrelix.eim.service.xmpp.connection;

import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.util.executor.UidScheduler;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes XML stanzas to the session and keeps the connection alive by
 * sending white space when the stream has been idle.
 * 
 */
class KeepAlive {

    private static final EIMLogger LOG = EIMLogger.getLogger();
    /**
     * Read once when the class loads, so later changes to the tag have no effect here.
     */
    private static final boolean tracingEnabled = LOG.getTag(EIMLogger.Loc.XMPP_PACKET.getDescription(), false);

    /**
     * Shared by all instances, so each writer gets a distinct keep-alive key for the scheduler.
     */
    private static AtomicInteger counter = new AtomicInteger(0);

    private Timer timer;
    /**
     * Serves both as the scheduler key and as the lock around scheduling and cancelling.
     */
    private final NameBase keepAliveMessage;
    private final ISessionSimple session;
    private boolean closed;
    /**
     * Keyed by listener, so adding the same listener again replaces its filter.
     */
    private final Map packetListeners = new ConcurrentHashMap();
    /**
     * Starts at construction, so the first space waits a full interval after creation or after the
     * last write.
     */
    private long lastSendTime = System.currentTimeMillis();
    private final Map stanzaListeners = new ConcurrentHashMap();

    protected KeepAlive(final ISessionSimple session) {
        this.session = session;
        this.closed = false;
        keepAliveMessage = new NameBase("Smack Keep Alive (" + counter.getAndIncrement() + ")");
    }
    
    /**
     * Adds a packet listener together with the filter its packets must pass.
     * 
     * @param packetListener
     *            the packet listener to notify of new packets.
     * @param packetFilter
     *            the packet filter to use.
     */
    public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        packetListeners.put(packetListener, new PacketListenerEntry(packetListener, packetFilter));
    }

    /**
     * Removes a packet listener.
     * 
     * @param packetListener
     *            the packet listener to remove.
     */
    public void removePacketListener(PacketListener packetListener) {
        packetListeners.remove(packetListener);
    }

    /**
     * Returns the number of registered packet listeners.
     * 
     * @return the number of packet listeners.
     */
    public int getListenerCount() {
        return packetListeners.size();
    }

    /**
     * Adds a stanza (or packet) listener together with the filter its packets
     * must pass.
     * 
     * @param packetListener
     *            the stanza (or packet) listener to add.
     * @param packetFilter
     *            the packet filter to use.
     */
    public void addStanzaListener(PacketListener packetListener, PacketFilter packetFilter) {
        stanzaListeners.put(packetListener, new StanzaListenerEntry(packetListener, packetFilter));
    }
    
    /**
     * Removes a stanza (or packet) listener.
     * 
     * @param packetListener
     *            the stanza (or packet) listener to remove.
     */
    public void removeStanzaListener(PacketListener packetListener) {
        stanzaListeners.remove(packetListener);
    }

    /**
     * Start the keep alive process.
     * 
     * Sends a white space every delay milliseconds in order to keep the
     * connection alive. The white space is not sent if anything else was
     * written since the last one. If the interval is not positive nothing is
     * scheduled.
     */
    void scheduleKeepAlive(final int delay) {
        if ( delay <= 0) {
            return;
        }
        
        // Locking on the key keeps schedule and cancel from interleaving. The first run comes
        // after 1000 ms, then runs repeat with delay ms between them.
        synchronized (keepAliveMessage) {
            KeepAliveTask keepAliveTask = new KeepAliveTask(delay);
            UidScheduler.scheduleWithFixedDelay(
                    keepAliveMessage, keepAliveTask, 1000, delay, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Stop the keep alive process.
     * 
     */
    void cancelKeepAlive() {
        synchronized (keepAliveMessage) {
            UidScheduler.cancelSchedule(keepAliveMessage, false);
        }
    }

    /**
     * Marks this writer as closed so further packets are dropped, and stops
     * the keep alive process.
     */
    public void close() {
        // Set before cancelling so sendPacket drops packets at once. writeText itself does not
        // check this flag.
        closed = true;
        cancelKeepAlive();
    }

    /**
     * Clears all registered listeners.
     */
    void clearListeners() {
        stanzaListeners.clear();
        packetListeners.clear();
    }

    /**
     * Hands a received packet to every registered listener whose filter accepts it.
     */
    void deliver(Packet packet) {
        for (Object entry : packetListeners.values().toArray()) {
            ((PacketListenerEntry) entry).deliver(packet);
        }
        for (Object entry : stanzaListeners.values().toArray()) {
            ((StanzaListenerEntry) entry).deliver(packet);
        }
    }

    /**
     * Sends a packet to the server unless this writer has been closed.
     * 
     * @param packet
     *            the packet to send.
     */
    public void sendPacket(Packet packet) {
        // Packets sent after close are dropped without error, not queued.
        if (closed) return;
        
        sendQuietly(packet.toXml());
    }

    public final void writeText(String text, boolean block) throws IOException {
        // The session lock keeps keep-alive spaces from landing inside a stanza's bytes. It is the
        // same lock the keep-alive task holds while reading lastSendTime.
        synchronized (session) {
            // XMPP streams are UTF-8. Encoding by charset name can throw
            // UnsupportedEncodingException, which is an IOException.
            final byte[] outData = text.getBytes("UTF-8");
            final IPacketOutRaw out = new IPacketOutRaw() {
                @Override
                public byte[] getData() {
                    return outData;
                }
            };
            
            // Updated before the write, so a write that fails still counts as activity and
            // postpones the next space.
            lastSendTime = System.currentTimeMillis();
            if(block) {
                session.writeBlock(out);
            } else {
                session.write(out);
            }
        }
    }

    /**
     * Writes the text without blocking and logs any I/O error instead of
     * throwing it.
     * 
     * @param str
     */
    private final void sendQuietly(String str) {
        // Always writes without blocking. Errors are logged and swallowed, so callers never learn
        // that a send failed.
        try {
            writeText(str,false);
        } catch (IOException e) {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.XMPP, e);
        }
    }

    private static class PacketListenerEntry {
        private PacketListener handler;
        private PacketFilter filter;

        public PacketListenerEntry(PacketListener handler, PacketFilter filter) {
            this.handler = handler;
            this.filter = filter;
        }

        public void deliver(Packet packet) {
            // A null filter accepts every packet.
            if (filter == null || filter.accept(packet)) handler.onPacket(packet);
        }
    }

    private static class StanzaListenerEntry {
        private PacketListener key;
        private PacketFilter filter;

        public StanzaListenerEntry(PacketListener key, PacketFilter filter) {
            this.key = key;
            this.filter = filter;
        }

        /**
         * Equal to another entry with the same key, or to that key listener itself.
         */
        public boolean equals(final Object other) {
            if (other == null) return false;
            if (other instanceof StanzaListenerEntry) {
                return ((StanzaListenerEntry) other).key.equals(key);
            } else if (other instanceof PacketListener) {
                return other.equals(key);
            }
            return false;
        }

        public void deliver(Packet packet) {
            if (filter == null || filter.accept(packet)) key.onPacket(packet);
        }
    }

    /**
     * Sends a single space only when nothing was written for a full interval. Whitespace between
     * stanzas carries no data on an XMPP stream.
     */
    private class KeepAliveTask extends TimerTask {
        private int intervalMs;

        public KeepAliveTask(int delay) {
            this.intervalMs = delay;
        }

        @Override
        public void run() {
            // Holding the same lock as writeText makes the idle check and the write one step with
            // respect to other sends.
            synchronized (session) {
                // Example: interval 30000 ms, last write 29000 ms ago, so this run skips. The next
                // run sees 59000 ms of idle time and sends.
                if( System.currentTimeMillis() - lastSendTime >= intervalMs) {
                    try {
                        if( session.isConnected() ) {
                            // Nothing is sent while disconnected. Any failure is logged rather
                            // than thrown.
                            sendQuietly( " " );
                        }
                    } catch( Exception e ) {
                        EIMLogger.getLogger().traceErr( EIMLogger.Loc.XMPP, e);
                    }
                }
            }
        }
    }

}
