/*
 * Base of every decoded incoming packet and internal event. It holds the event type, packet id,
 * service action, presence state and an internal flag. The package constructor copies these from
 * an IncomingPacket. The internal one uses id 0 and action UNKNOWN. Both funnel into the private
 * constructor, which rejects nulls and, for non-internal packets, asks the subclass's accepts
 * whether the action fits. Because accepts runs before subclass fields are set, it may depend only
 * on its argument. The two logging switches are read once from logger tags when the class loads
 * and default to false.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ServiceCode;

public abstract class ParsedPacket {

    /**
     * Gates the warning checkUtf writes for text flagged as not UTF-8.
     */
    protected static final boolean logParseEnabled = EIMLogger.getLogger().getTag("YimLogParse", false);
    /**
     * Gates logging of pairs a parser does not recognise.
     */
    protected static final boolean logUnusedEnabled = EIMLogger.getLogger().getTag("YimLogParseUnused", false);

    private final EventType eventType;
    private final int packetId;
    private final ServiceCode action;
    private final PresenceStatus state;
    private final boolean internal;

    /**
     * Creates using data from packet.
     */
    ParsedPacket(EventType eventType, IncomingPacket packet) {
        this(eventType, packet.getPacketId(), packet.getAction(), packet.getState(), false);
    }
    
    ParsedPacket(EventType event, PresenceStatus status) {
        this(event, 0, ServiceCode.UNKNOWN, status, true);
    }
    
    /**
     * The null checks throw NullPointerException before the object escapes, even though the fields
     * are already assigned.
     */
    private ParsedPacket(EventType eventType, int packetId, ServiceCode action, PresenceStatus state, boolean internal) {
        if (null == eventType) {
            throw new NullPointerException("uid event");
        }
        this.eventType = eventType;
        this.packetId = packetId;
        this.action = action;
        this.state = state;
        this.internal = internal;

        if (null == action) {
            throw new NullPointerException("action");
        }

        if (null == state) {
            throw new NullPointerException("state");
        }

        // Internal events skip the check because their action is always UNKNOWN, which no parser
        // accepts.
        if (false == internal && false == accepts(action)) {
            throw new IllegalArgumentException("Unsupported action: " + action);
        }
    }
    
    /**
     * Checks whether the action is supported by this packet type.
     */
    abstract boolean accepts(ServiceCode action);
    
    public final EventType getEventType() {
        return this.eventType;
    }
    
    public final int getPacketId() {
        return this.packetId;
    }
    
    protected final ServiceCode getAction() {
        return this.action;
    }
    
    public final PresenceStatus getState() {
        return this.state;
    }
    
    /**
     * Determinates if packet was internal generated or not.
     * 
     * @return <tt>true</tt> if internal generated, <tt>false</tt> otherwise
     */
    public final boolean getInternal() {
        return this.internal;
    }
    
    /**
     * Uses this packet's own action for the log line. Instance-level callers therefore need not
     * pass it, unlike the static parsers, which call logUnused.
     */
    protected final void logUnusedAttribute(Packet.Pair pair) {
        if (logUnusedEnabled) {
            logUnused(action, pair);
        }
    }

    protected static final void logUnused(ServiceCode action, Packet.Pair pair) {
        if (logUnusedEnabled) {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Unused pair: " + pair + " in action " + action);
        }
    }

    @Override
    public String toString() {
        // The "uid=" label is followed by the event type.
        return DbgEx.toStringShortest(getClass()) + ", uid=" + eventType + ", action=" + action + ", state=" + state;
    }

    /**
     * Always returns the text unchanged. It logs only when the text is non-null, flagged as not
     * UTF-8, and parse logging is on.
     */
    protected static final String checkUtf(String text, boolean utf8) {
        if (false == utf8 && null != text) {
            if (logParseEnabled) {
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Not UTF text in packet: " + text);
            }
        }
        return text;
    }

}
