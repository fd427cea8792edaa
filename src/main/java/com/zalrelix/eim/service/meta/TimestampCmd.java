/*
 * Carries one long timestamp for the META_TIMESTAMP key. The request constructor stores it, and
 * writeBody writes it as a long. The response constructor reads it with StreamUtil.readLong from
 * offset 0 of the body held by IcqCmd.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.bytes.StreamUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Request user's timestamp info.
 */
public class TimestampCmd extends IcqCmd {

    /* request */
    public TimestampCmd (long uin, int subType, long t) {
        super (uin, KEY, subType);
        timestamp = t;
    }

    /* response */
    protected TimestampCmd (SnacPacket packet) {
        super (packet);
        // The superclass constructor has already run, so getBody is read only after IcqCmd has
        // taken the packet.
        timestamp = StreamUtil.readLong (getBody (), 0);
    }

    /** @see MetaCmd#writeBody */
    @Override
    public void writeBody (OutputStream out) throws IOException {
        StreamUtil.writeLong (out, timestamp);
    }

    public long getTimestamp () {
        return timestamp;
    }

    private long timestamp;
    private static CmdKey KEY = IcqConfig.META_TIMESTAMP;
}
