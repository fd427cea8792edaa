package com.zalrelix.eim.service.xmpp.connection;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.handler.PacketProcessor;

import java.util.LinkedList;

/**
 * A queue of packets that can be monitored and modified.
 * 
 */
public class PacketQueue {

    /**
     * Holds at most 65536 packets. When full, the oldest packet is dropped to make room for the
     * new one.
     */
    private static final int MAX_QUEUE_SIZE = 1 << 16;
    private PacketFilter filter;
    /**
     * New packets go in at the front and are taken from the back, so packets come out in arrival
     * order.
     */
    private LinkedList packets;
    private PacketDispatcher dispatcher;
    /**
     * Never reset here, so the dispatcher is asked to schedule this queue at most once.
     */
    private boolean scheduled = false;
    private PacketProcessor listener;

    protected PacketQueue(PacketDispatcher dispatcher, PacketFilter filter) {
        this.dispatcher = dispatcher;
        this.filter = filter;
        this.packets = new LinkedList();
    }
    
    public void schedule() {
        if (scheduled == false) {
            scheduled = true;
            dispatcher.schedule(this);
        }
    }
    
    /**
     * The filter accepted by the queue
     * 
     * @return the filter
     */
    public PacketFilter getFilter() {
        return filter;
    }

    /**
     * Returns the next packet if it exists. Otherwise, return null.
     * 
     * @return the next packet.
     */
    public synchronized Packet pollPacket() {
        if (packets.isEmpty()) {
            return null;
        }
        return (Packet) packets.removeLast();
    }

    /**
     * Returns the next available packet. The method call will block (not return) until
     * a packet is available.
     * 
     * @return the next packet.
     */
    public synchronized Packet nextPacket() {
        // An interrupt is logged and the wait resumes, so this method returns only with a packet.
        while (packets.isEmpty()) {
            try {
                // Wait until the next packet arrives
                wait();
            } catch (InterruptedException e) {
                EIMLogger.getLogger().traceErr(EIMLogger.Loc.XMPP,e);
            }
        }
        // Return the next available packet
        return (Packet) packets.removeLast();
    }

    /**
     * Returns the next available packet. <code>nextPacket</code> blocks until a packet is
     * available. This method will timeout and return null after the time specified.
     * 
     * @param maxTimeMilis
     *            the maximum amount of time in milis to wait for next packet.
     * @return the next packet.
     */
    public synchronized Packet nextPacketWithTimeout(long maxTimeMilis) {
        if (packets.isEmpty()) {
            // Elapsed time is subtracted after each wake, so early wakeups do not extend the total
            // wait. Example: with 5000 ms allowed and a wake after 2000 ms with no packet, it
            // waits 3000 ms more.
            long remaining = maxTimeMilis;
            long now = System.currentTimeMillis();
            try {
                while (packets.isEmpty()) {
                    if (remaining > 0) {
                        wait(remaining);
                    } else {
                        return null;
                    }
                    long newNow = System.currentTimeMillis();
                    remaining -= (newNow - now);
                    now = newNow;
                }
            } catch (InterruptedException ie) {
                // An interrupt ends the wait early. The result is then null unless a packet
                // arrived.
                EIMLogger.getLogger().traceErr(EIMLogger.Loc.XMPP,ie);
            }
            if (packets.isEmpty()) {
                return null;
            } else {
                return (Packet) packets.removeLast();
            }
        }
        return (Packet) packets.removeLast();
    }

    protected synchronized void enqueue(Packet packet) {
        // Null packets are dropped, and so are packets the filter rejects.
        if (packet == null) {
            return;
        }
        if (filter == null || filter.accept(packet)) {
            if (packets.size() == MAX_QUEUE_SIZE) {
                packets.removeLast();
            }
            packets.addFirst(packet);
            // Notify waiting threads a packet is available
            this.notifyAll();
            // The listener runs on the enqueueing thread while the queue lock is held, after
            // waiters are notified. The packet also stays in the queue.
            if (null != listener) {
                listener.processPacket(packet, this);
            }
        }
    }

    public void setListener(PacketProcessor listener) {
        this.listener = listener;
    }
}
